package com.briroto.android.kit.send;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.IBinder;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.telephony.ISms;
import com.briroto.android.api.Invite;
import com.briroto.android.api.PlaceholderSource;
import com.briroto.android.api.R;
import com.briroto.android.api.Ticket;
import com.briroto.android.api.TicketStore;
import com.briroto.android.controls.ClearableEditText;
import com.briroto.android.core.GCommon;
import com.briroto.android.example.ShareExampleActivity;
import com.briroto.android.hal.BrirotoService;
import com.briroto.android.hal.GcmReceiver;
import com.briroto.android.hal.PlatformFactory;
import com.briroto.android.hal.RequestListener;
import com.briroto.android.net.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import standin.briroto.KitServer;
import standin.briroto.PlaceSearchServer;

/**
 * Opens the send wizard as the example does, walks it with typed input and sends the share
 * through the kit's server (the stand-in, on a free port of this machine).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class BrirotoSendWizardTest {
    private KitServer server;
    private PlaceSearchServer search;
    private SSLSocketFactory systemSockets;

    @Before
    public void startTheKitsServer() throws Exception {
        server = KitServer.start(0);
        System.setProperty("briroto.server", server.getAddress());
        search = PlaceSearchServer.start(0);
        System.setProperty("briroto.services", search.getAddress());
        systemSockets = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(server.getSocketFactory());
    }

    @After
    public void stopTheSession() {
        // The started session registers itself with the service; stopping it clears that again.
        if (BrirotoService.session != null) {
            BrirotoService.session.stop();
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(systemSockets);
        System.clearProperty("briroto.server");
        server.stop();
        System.clearProperty("briroto.services");
        search.stop();
    }

    /** Runs the main looper while the kit's workers talk to the server, until the condition holds. */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.nanoTime() + 20_000_000_000L; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out waiting for " + what, System.nanoTime() < end);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Opens the wizard as the example does. */
    private static ActivityController<BrirotoSendWizard> openTheWizard() {
        ShareExampleActivity host = Robolectric.buildActivity(ShareExampleActivity.class).setup().get();
        Intent started = Shadows.shadowOf(host.getApplication()).getNextStartedActivity();
        assertEquals(BrirotoSendWizard.class.getName(), started.getComponent().getClassName());

        ActivityController<BrirotoSendWizard> controller = Robolectric.buildActivity(BrirotoSendWizard.class, started).setup();
        assertTrue(controller.get().getSupportFragmentManager().findFragmentById(R.id.briroto_layout_fragment) instanceof ConfiguratorFragment);
        return controller;
    }

    /** Opens the wizard, types the recipient, a message and the sender's name, and sends. */
    private static void sendFromTheWizard(String recipient) throws Exception {
        ActivityController<BrirotoSendWizard> controller = openTheWizard();
        BrirotoSendWizard wizard = controller.get();

        // Recipients: type an address and go back.
        wizard.findViewById(R.id.briroto_layout_recipients).performClick();
        ShadowLooper.idleMainLooper();
        ClearableEditText address = (ClearableEditText) wizard.findViewById(R.id.briroto_cet);
        address.setText(recipient);
        wizard.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(1, wizard.getG().getTicketBuilder().invites.size());

        // Message: type one and go back.
        wizard.findViewById(R.id.briroto_layout_message).performClick();
        ShadowLooper.idleMainLooper();
        ((ClearableEditText) wizard.findViewById(R.id.briroto_cet)).setText("On my way");
        wizard.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals("On my way", wizard.getG().getTicketBuilder().message);
        assertEquals("On my way", ((TextView) wizard.findViewById(R.id.briroto_text_message)).getText().toString());

        // The send step: the send item shows, named for a new share.
        TextView send = (TextView) wizard.findViewById(R.id.briroto_text_menuitem_send);
        assertNotNull(send);
        assertEquals(View.VISIBLE, send.getVisibility());
        assertEquals(15 * 60 * 1000, wizard.getG().getTicketBuilder().duration);

        // The kit first asks the other apps of the kit for their account; none answers within the
        // two seconds it waits, so it makes a new account. Then, once the kit has its ticket list
        // from the server, the send item takes the share.
        assertTrue(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(sent -> "com.briroto.android.hal.auth.REQUEST".equals(sent.getAction())));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        waitFor("the ticket list from the server", send::isEnabled);
        assertEquals(wizard.getString(R.string.briroto_configurator_menuitem_send), send.getText().toString());
        send.performClick();
        ShadowLooper.idleMainLooper();

        // The kit asks for the sender's name first.
        NicknameDialog nickname = (NicknameDialog) wizard.getSupportFragmentManager().findFragmentByTag("DialogSetNickname");
        ((TextView) nickname.findContentView(R.id.briroto_edit_name)).setText("Alex");
        nickname.getButton(ButtonId.Button_1).performClick();
        ShadowLooper.idleMainLooper();

        // The wizard closes and hands the share to the example, which gives it to the session.
        assertTrue(wizard.isFinishing());
        controller.pause().stop().destroy();
    }

    /** The names the destination list shows. */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((DestinationItem) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    /**
     * A share typed into the wizard is sent; its pushed invite: the kit fetches it and announces
     * its share, with the sender's name, message and end.
     */
    @Test
    public void theExampleSendsAShareTypedIntoTheWizardAndItsPushedInviteOpensIt() throws Exception {
        sendFromTheWizard("friend@example.com");
        // The session sends it; the kit records the invite as sent (state 4) from the server's answer.
        TicketStore tickets = BrirotoService.session.getTicketStore();
        waitFor("the invite sent", () -> tickets.getTickets().length() == 1
                && tickets.getTickets().at(0).getInvites().length() == 1
                && tickets.getTickets().at(0).getInvites().at(0).getState() == 4);
        Ticket sent = tickets.getTickets().at(0);

        // On the server: one 15-minute ticket with the typed message, and the invite to the typed address.
        assertEquals(1, server.getTickets().size());
        KitServer.Ticket shared = server.getTickets().get(0);
        assertEquals(shared.id, sent.getId());
        assertEquals(15 * 60 * 1000, shared.endTime - shared.startTime);
        assertEquals("On my way", shared.property("message"));
        assertEquals(1, shared.invites.length());
        assertEquals("friend@example.com", shared.invites.getJSONObject(0).getJSONObject("recipient").getString("address"));
        assertEquals("On my way", shared.invites.getJSONObject(0).getString("text"));
        assertEquals(shared.invites.getJSONObject(0).getString("url"), sent.getInvites().at(0).getUrl());
        assertEquals("Alex", server.getName(shared.owner));

        String code = shared.invites.getJSONObject(0).getString("id");
        PlaceholderSource[] opened = new PlaceholderSource[1];
        BrirotoService.session.addListener((session, type, event, extra) -> {
            if (type == 1 && event == 4194304) {
                opened[0] = (PlaceholderSource) extra;
            }
        });

        // The push as the kit's receiver gets it while the kit's service runs: the kit asks the
        // server for the invite.
        ServiceController<BrirotoService> service = Robolectric.buildService(BrirotoService.class).create();
        new GcmReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(GcmReceiver.RECEIVE_ACTION)
                .putExtra("from", GcmReceiver.SENDER_ID).putExtra("payload", "{\"type\":\"n_invite\",\"code\":\"" + code + "\"}"));
        waitFor("the invite's share", () -> opened[0] != null);
        assertEquals("On my way", opened[0].getTicket().getMessage());
        assertEquals("Alex", opened[0].getMember().getNickname());
        assertEquals(server.getTickets().get(0).endTime, opened[0].getTicket().getExpireTime());
        service.destroy();
    }

    @Test
    public void aShareWithAnSmsInviteEndsSent() throws Exception {
        addSmsService();
        sendFromTheWizard("555 0100 22");

        // The server makes the invite; the kit sends its text by SMS from the device.
        ShadowSmsManager sms = Shadows.shadowOf(SmsManager.getDefault());
        waitFor("the SMS", () -> sms.getLastSentMultipartTextMessageParams() != null);
        ShadowSmsManager.TextMultipartParams sent = sms.getLastSentMultipartTextMessageParams();
        assertEquals("555010022", sent.getDestinationAddress());
        assertEquals("On my way", String.join("", sent.getParts()));

        // The radio reports each part sent: the invite ends sent (4), and the server is told so.
        for (PendingIntent part : sent.getSentIntents()) {
            part.send(RuntimeEnvironment.getApplication(), Activity.RESULT_OK, null);
        }
        Invite invite = BrirotoService.session.getTicketStore().getTickets().at(0).getInvites().at(0);
        waitFor("the SMS invite reported sent", () -> {
            try {
                return "sent".equals(server.getTickets().get(0).invites.getJSONObject(0).getString("status"));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        });
        assertEquals(4, invite.getState());
        assertEquals("sms", server.getTickets().get(0).invites.getJSONObject(0).getJSONObject("recipient").getString("type"));
    }

    @Test
    public void anSmsTheDeviceRefusesIsNotReportedSent() {
        addSmsService();
        RequestListener listener = new RequestListener() {
            @Override
            public void onResult(boolean success, int statusCode, String message, GCommon obj) {
            }

            @Override
            public void onTimeout() {
            }
        };

        // SmsManager refuses a message without a number.
        assertFalse(PlatformFactory.createRequestSender(RuntimeEnvironment.getApplication()).sendRequest("", "On my way", listener));
    }

    /**
     * A device that can send SMS: its SMS service answers (Robolectric has none), so
     * SmsManager.divideMessage runs; the SmsManager shadow records what is sent.
     */
    private static void addSmsService() {
        ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(),
                new Class<?>[] {ISms.class}, (proxy, method, args) -> method.getReturnType() == IBinder.class
                        ? new Binder() : ReflectionHelpers.defaultValueForType(method.getReturnType().getName())));
    }

    @Test
    public void aDestinationSearchListsPlacesForTypedText() throws Exception {
        BrirotoSendWizard wizard = openTheWizard().get();
        wizard.findViewById(R.id.briroto_layout_destination).performClick();
        ShadowLooper.idleMainLooper();
        DestinationFragment destination = (DestinationFragment) wizard.getSupportFragmentManager()
                .findFragmentById(R.id.briroto_layout_fragment);
        ListView list = (ListView) wizard.findViewById(R.id.briroto_list_destinations);
        ClearableEditText field = (ClearableEditText) wizard.findViewById(R.id.briroto_cet);

        // The search starts a second after typing stops; the service's places that hold both words.
        field.setText("Coffee Stockholm");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        waitFor("the places found", () -> !destination.searchTask.isRunning());
        assertEquals(Arrays.asList("Harbour Coffee House", "Old Town Coffee Bar"), names(list));
    }

    @Test
    public void liveLocationReachesTheServerForActiveShares() throws Exception {
        sendFromTheWizard("friend@example.com");
        Session session = BrirotoService.session;
        waitFor("the first share", () -> server.getTickets().size() == 1);
        session.addTicket(com.briroto.android.api.BrirotoFactory.createInviteTicket(30 * 60 * 1000, null, null));
        waitFor("the second share", () -> server.getTickets().size() == 2);

        waitFor("the shares' requests answered", () -> !session.getServerPost().isDirty()
                && !session.getServerPost().isSyncing());

        // The host is in front, and the device's GPS gives six fixes 10 seconds apart, moving north.
        // The kit's outlier filter measures the time between fixes with the wall clock, which the
        // looper's time does not move, so the fixes also lie 200 ms apart in real time.
        session.setActive(true);
        ShadowLocationManager gps = Shadows.shadowOf((LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE));
        for (int i = 0; i < 6; i++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(59.3326 + i * 0.0001);
            fix.setLongitude(18.0649);
            fix.setAccuracy(8);
            fix.setTime(System.currentTimeMillis());
            gps.simulateLocation(fix);
            Thread.sleep(200);
            waitFor("the requests in flight answered", () -> !session.getServerPost().isDirty());
            ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        }
        // The next poll sends what is left.
        waitFor("the requests in flight answered", () -> !session.getServerPost().isDirty());
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);

        // Each fix reaches both shares, in order.
        waitFor("the live location on the server", () -> server.getTickets().get(0).locations.length() >= 6
                && server.getTickets().get(1).locations.length() >= 6);
        for (int share = 0; share < 2; share++) {
            for (int i = 0; i < 6; i++) {
                JSONObject fix = server.getTickets().get(share).locations.getJSONObject(i);
                assertEquals(59.3326 + i * 0.0001, fix.getDouble("lat"), 1e-6);
                assertEquals(18.0649, fix.getDouble("lng"), 1e-6);
            }
        }
        assertTrue(session.isSharing());
    }

    @Test
    public void aShareExpiredFromTheNotificationEndsOnTheServer() throws Exception {
        sendFromTheWizard("friend@example.com");
        TicketStore tickets = BrirotoService.session.getTicketStore();
        waitFor("the share on the server", () -> tickets.getTickets().length() == 1
                && tickets.getTickets().at(0).getId() != null);
        Ticket shared = tickets.getTickets().at(0);
        assertTrue(shared.isActive());

        // The notification's expire action, as the kit's service gets it.
        Intent expire = new Intent(RuntimeEnvironment.getApplication(), BrirotoService.class)
                .setAction("{\"BRIROTO_ACTION\":\"expire\",\"tid\":\"" + shared.getId() + "\",\"nid\":1}");
        ServiceController<BrirotoService> service = Robolectric.buildService(BrirotoService.class, expire).create().startCommand(0, 1);

        KitServer.Ticket onServer = server.getTickets().get(0);
        waitFor("the share ended on the server", () -> onServer.endTime <= System.currentTimeMillis());
        assertTrue(onServer.endTime - onServer.startTime < 15 * 60 * 1000);
        assertFalse(shared.isActive());
        assertFalse(BrirotoService.session.isSharing());
        service.destroy();
    }
}
