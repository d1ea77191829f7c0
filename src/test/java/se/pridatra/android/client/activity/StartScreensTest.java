package se.pridatra.android.client.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.android.se.pridatra.lp.WisepilotSE.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.pridatra.android.client.Application;
import se.pridatra.gps.UserSettings;

/** A startup under way, setup's agreement. */
@RunWith(RobolectricTestRunner.class)
public class StartScreensTest {
    private final Application app = (Application) RuntimeEnvironment.getApplication();

    @Before
    public void startCore() {
        app.initCore();
    }

    @Test
    public void aStartupUnderWayIsNotStartedTwice() {
        // The launcher screen waits for the startup under way and starts no second one.
        StartupTask running = new StartupTask(null);
        app.setCurrentActivity(running);
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class)).setup().get();
        assertTrue(main.finishing);
        assertSame(running, app.getCurrentActivity());
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void setupGoesOnOnlyOnceTheAgreementIsAccepted() {
        UserSettings.getInstance().eulaAccepted = false;
        Intent intent = new Intent(app, SetupActivity.class);
        intent.putExtra("state", (short) 4);
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class, intent).setup().get();
        setup.showEulaText("The agreement");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(setup.findViewById(R.id.continueButton).isEnabled());

        setup.findViewById(R.id.eula_check).performClick();
        assertTrue(setup.findViewById(R.id.continueButton).isEnabled());
        setup.findViewById(R.id.continueButton).performClick();
        assertTrue(UserSettings.getInstance().eulaAccepted);
        assertEquals(app.getString(R.string.ACTIVATION_YOUR_ACCOUNT_WILL_NOW_BE_CHECKED),
                ((TextView) setup.findViewById(R.id.eulaText)).getText().toString());
    }
}
