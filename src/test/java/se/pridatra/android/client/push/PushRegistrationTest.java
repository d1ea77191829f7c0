package se.pridatra.android.client.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.android.gcm.GCMRegistrar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.pridatra.android.client.Application;
import se.pridatra.android.client.BehindTheCheck;
import standin.Http;
import standin.programserver.ProgramServer;

/**
 * Push registration: the id reaches the program's registrar through the manifest's receiver and
 * service, and the program's server (its stand-in) through the registrar's request. A pushed
 * message takes the same receiver and service to the program's notification.
 */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {
    private ProgramServer server;

    @Before
    public void begin() throws Exception {
        server = BehindTheCheck.begin();
    }

    @After
    public void end() {
        BehindTheCheck.end(server);
    }

    /** Delivers the pending push broadcast and runs the intent service it starts. */
    private static void deliver(Application app) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
        GCMIntentService service = Robolectric.buildService(GCMIntentService.class, started).create().get();
        service.onHandleIntent(started);
    }

    private static String storedId(Application app) {
        return app.getSharedPreferences("PUSH_PREFS", Context.MODE_PRIVATE).getString("deviceRegistrationID", null);
    }

    /** The forms of the push registrations that have reached the server, once there are count of them. */
    private List<Map<String, String>> sent(int count) throws InterruptedException {
        List<Map<String, String>> sent = new ArrayList<Map<String, String>>();
        for (int i = 0; i < 200 && sent.size() < count; i++) {
            Thread.sleep(20);
            sent.clear();
            for (String request : server.getRequests()) {
                if (request.startsWith("User?cmd=pushRegistration&")) {
                    sent.add(Http.parseForm(request.substring(request.indexOf('?') + 1)));
                }
            }
        }
        return sent;
    }

    @Test
    public void registrationReachesTheServerAndAPushedMessageIsShown() throws Exception {
        Application app = (Application) RuntimeEnvironment.getApplication();
        Application.registerPush(app);
        assertTrue(Application.pushRegistered);
        deliver(app);
        String id = GCMRegistrar.e(app);
        assertFalse(id.isEmpty());
        assertEquals(id, storedId(app));
        // The program sends the id to its server, named as an Android one.
        assertEquals("android:" + id, sent(1).get(0).get("regId"));
        assertEquals("1", sent(1).get(0).get("erg"));

        // With the same id already registered nothing is sent again.
        Application.registerPush(app);
        assertFalse(Application.pushRegistered);

        // Unregistering takes the id back and the registrar forgets it.
        Application.unregisterPush(app);
        deliver(app);
        assertNull(storedId(app));
        assertEquals("", GCMRegistrar.e(app));
        assertEquals("0", sent(2).get(1).get("erg"));

        // A pushed message becomes the program's notification.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("subject", "Roadworks on E6").putExtra("message", "Expect delays").putExtra("type", "0"));
        deliver(app);
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Roadworks on E6", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void eachShopMessageOpensItsOwnCategory() {
        Application app = (Application) RuntimeEnvironment.getApplication();
        for (String category : new String[] { "maps", "voices" }) {
            app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                    .putExtra("subject", "Offer: " + category).putExtra("message", "Half price").putExtra("type", "1")
                    .putExtra("category", category));
            deliver(app);
        }
        for (Notification shown : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications()) {
            assertEquals(shown.extras.getString(Notification.EXTRA_TITLE),
                    "Offer: " + shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("categoryId"));
        }
    }
}
