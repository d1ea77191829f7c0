package se.pridatra.android.client.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.pridatra.android.client.Application;

/** Push registration: the id reaches the program's registrar through the manifest's receiver and service. */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {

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

    @Test
    public void registrationReachesTheRegistrar() {
        Application app = (Application) RuntimeEnvironment.getApplication();
        app.initCore();

        Application.registerPush(app);
        assertTrue(Application.pushRegistered);
        deliver(app);
        String id = GCMRegistrar.e(app);
        assertFalse(id.isEmpty());
        assertEquals(id, storedId(app));

        // With the same id already registered nothing is sent again.
        Application.registerPush(app);
        assertFalse(Application.pushRegistered);

        // Unregistering takes the id back and the registrar forgets it.
        Application.unregisterPush(app);
        deliver(app);
        assertNull(storedId(app));
        assertEquals("", GCMRegistrar.e(app));
    }
}
