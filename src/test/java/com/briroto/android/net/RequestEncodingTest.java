package com.briroto.android.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.briroto.android.core.LocationFix;
import com.briroto.android.hal.HttpConnection;
import com.briroto.android.hal.LinkedCollection;
import com.briroto.android.json.JsonUtil;

import java.lang.reflect.Proxy;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * What the kit's requests put on the wire where the send wizard's shares do not go: a new
 * ticket's body and invite query (CreateRequest through SendInviteRequest) with what a share may
 * hold or lack, the delta-coded location upload (AppendLocationRequest), an empty name
 * (UpdateNameRequest), the message of the day's request (MotdTask), the name of an uploaded
 * log (Diagnostics), which reads the device's build, and a name the server has not yet taken,
 * through the users' store (ParticipantImpl), as a ticket's stalled flag is (TicketImpl).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RequestEncodingTest
{
    /**
     * An interface answering the named methods with the given values (name, value, ...) and every
     * other call with 0, false or null: a session stands for the whole kit, a request reads a few
     * of its settings while it is built.
     */
    private static <T> T fake(Class<T> type, Object... answers)
    {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
            (proxy, method, args) -> {
                for (int i = 0; i < answers.length; i += 2)
                {
                    if (answers[i].equals(method.getName())) return answers[i + 1];
                }
                Class<?> r = method.getReturnType();
                if (r == boolean.class) return false;
                if (r == int.class) return 0;
                if (r == long.class) return 0L;
                if (r == float.class) return 0f;
                if (r == double.class) return 0d;
                return "hashCode".equals(method.getName()) ? System.identityHashCode(proxy) : null;
            }));
    }

    @Before
    public void fixLocale()
    {
        Locale.setDefault(Locale.UK);
    }

    @Test
    public void newTicketIsSentAsJsonWithItsFirstInviteInTheQuery()
    {
        TicketImpl ticket = new TicketImpl(false);
        ticket.setDuration(3600000);
        ticket.setExpireTime(1700000000000L);
        ticket.setMessage("Meet at \"gate 5\"\n");
        ticket.setPlace(new PlaceImpl(59.5, 18.25, "Home\\Work"));
        InviteRecord sms = new InviteRecord(3, "Ann & Bo", "+46 70 123");
        assertTrue(ticket.addInvite(sms));
        assertTrue(ticket.addInvite(new InviteRecord(2, null, "c@example.org")));

        // Send policy 3: an sms goes through the server whatever the send mode.
        CreateRequest request = new CreateRequest(fake(Session.class, "getMaxTickets", 3), ticket, sms);

        assertEquals("{\"duration\":3600000,\"end_time\":1700000000000,"
            + "\"message\":\"Meet at \\\"gate 5\\\"\\n\","
            + "\"destination\":{\"lat\":59.5,\"lng\":18.25,\"name\":\"Home\\\\Work\"},"
            + "\"recipient\":{\"type\":\"sms\",\"address\":\"+46 70 123\",\"name\":\"Ann & Bo\"}}",
            request.buildBody());
        assertEquals("https://localhost/users/self/create_request?locale=en-GB&type=sms&send=server"
            + "&address=%2B46+70+123&name=Ann+%26+Bo&oauth_token=t0k",
            request.buildUrl("localhost/", "t0k"));
        assertEquals(1, sms.getState());
    }

    @Test
    public void bodyLeavesOutWhatTheTicketLacks()
    {
        TicketImpl ticket = new TicketImpl(false);
        ticket.setMessage("");
        ticket.setPlace(new PlaceImpl());
        CreateRequest request = new CreateRequest(fake(Session.class), ticket, new InviteRecord(6, null, null));

        assertEquals("{\"duration\":0}", request.buildBody());
        assertTrue(request.buildUrl(null, null).endsWith("&type=link&send=client"));
    }

    @Test
    public void smsSendPolicyAndModeChooseServerOrClientSending()
    {
        // {policy, mode, 1 = server}: policy 1 uses the server unless mode 1, policy 2 only in
        // mode 3, policy 3 always, any other policy never.
        int[][] cases = { {1, 1, 0}, {1, 2, 1}, {2, 2, 0}, {2, 3, 1}, {3, 1, 1}, {0, 3, 0} };
        for (int[] c : cases)
        {
            Session session = fake(Session.class, "getMaxTickets", c[0], "getMode", c[1]);
            CreateRequest request = new CreateRequest(session, new TicketImpl(false),
                new InviteRecord(3, null, "123"));
            String url = request.buildUrl(null, null);
            assertTrue(c[0] + "/" + c[1] + ": " + url,
                url.contains(1 == c[2] ? "&send=server" : "&send=client"));
        }
    }

    @Test
    public void locationsAreUploadedAsTruncatedDeltasFromThePreviousFix()
    {
        LinkedCollection<LocationFix> fixes = new LinkedCollection<LocationFix>();
        fixes.add(new LocationRecord(1000L, 12.0000019, -0.5, 2.5f, 90f, 30f, 5f, 3f));
        fixes.add(new LocationRecord(1500L, 12.0000031, -0.4999990, 3.75f, 85f, Float.NaN, 4f, Float.NaN));
        Session sharing = fake(Session.class, "getClock", fake(TimeSource.class),
            "getSettings", fake(SettingsStore.class, "isSharingSpeed", true));
        assertEquals("[[1000,12000001,-500000,250,90,30,5,3],[500,2,1,125,-5,null,-1,null]]",
            new AppendLocationRequest(sharing, null, fixes).buildBody());

        // Without speed sharing the speed column is null and the next fix's speed is a delta from 0.
        Session quiet = fake(Session.class, "getClock", fake(TimeSource.class),
            "getSettings", fake(SettingsStore.class));
        String body = new AppendLocationRequest(quiet, null, fixes).buildBody();
        assertEquals("[[1000,12000001,-500000,null,90,30,5,3],[500,2,1,null,-5,null,-1,null]]", body);
    }

    @Test
    public void nameUpdateSendsAnEmptyNameAsBlank()
    {
        assertEquals("users/self/update?name=",
            new UpdateNameRequest(fake(Session.class), fake(Participant.class)).buildUrl(null, null));
    }

    @Test
    public void messageOfTheDayIsAskedForOverHttps()
    {
        String[] url = new String[1];
        MotdTask task = new MotdTask(fake(Session.class, "getSessionId", "motd.key/",
            "getMembers", fake(MessageStore.class, "getSelf", fake(Participant.class, "getId", "u1")),
            "getSettings", fake(SettingsStore.class), "getServerPost", fake(ServerRequestQueue.class)));
        task.connection = (HttpConnection)Proxy.newProxyInstance(HttpConnection.class.getClassLoader(),
            new Class<?>[] { HttpConnection.class }, (proxy, method, args) -> {
                if ("setUrl".equals(method.getName())) url[0] = (String)args[0];
                return null;
            });
        task.onStart();
        assertEquals("https://motd.key/?username=u1", url[0]);
    }

    @Test
    public void logNameKeepsTheApiVersionInOneField()
    {
        String[] fields = Diagnostics.buildSessionId(null, 0L, true).split("_");
        assertEquals("2.0.37", fields[4]);
        assertEquals("R", fields[5]);
    }

    @Test
    public void aNameNotYetSentIsStillUnsentAfterTheStoreIsReadBack()
    {
        Participant user = new ParticipantImpl();
        user.setNickname("Ann");
        user.setTracking(false);
        JsonValue saved = new JsonValue(2);
        user.onResult(saved, 0);

        Participant restored = new ParticipantImpl();
        restored.onError(JsonUtil.parseJson(JsonUtil.toJsonString(saved)));
        assertEquals("Ann", restored.getNickname());
        assertFalse(restored.isActive());
    }

    @Test
    public void aTicketNotStalledIsStillNotStalledAfterItIsReadBack()
    {
        TicketImpl ticket = new TicketImpl(true);
        ticket.setPaused(false);
        JsonValue saved = new JsonValue(2);
        ticket.onResult(saved, 0);

        TicketImpl restored = new TicketImpl(true);
        restored.onError(JsonUtil.parseJson(JsonUtil.toJsonString(saved)));
        assertFalse(restored.isPrivate());
    }
}
