package se.pridatra.android.client.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.android.se.pridatra.lp.WisepilotSE.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import se.pridatra.android.client.Application;
import se.pridatra.android.client.util.ObjectStash;
import se.pridatra.gps.Settings3;
import se.pridatra.model.Entry;
import se.pridatra.model.MapMarker;

/** A startup under way, setup's agreement, the code screen. */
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
        Settings3.getInstance().eulaAccepted = false;
        Intent intent = new Intent(app, SetupActivity.class);
        intent.putExtra("state", (short) 4);
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class, intent).setup().get();
        setup.showEulaText("The agreement");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(setup.findViewById(R.id.continueButton).isEnabled());

        setup.findViewById(R.id.eula_check).performClick();
        assertTrue(setup.findViewById(R.id.continueButton).isEnabled());
        setup.findViewById(R.id.continueButton).performClick();
        assertTrue(Settings3.getInstance().eulaAccepted);
        assertEquals(app.getString(R.string.ACTIVATION_YOUR_ACCOUNT_WILL_NOW_BE_CHECKED),
                ((TextView) setup.findViewById(R.id.eulaText)).getText().toString());
    }

    @Test
    public void anEmptyOrMalformedExtensionCodeIsRefused() {
        MapMarker product = new MapMarker();
        product.description = "Traffic, one year";
        Entry entry = new Entry();
        entry.getOptions().add(product);
        Intent intent = new Intent(app, EnterCodeActivity.class);
        intent.putExtra(ObjectStash.dataPackage, ObjectStash.store(entry));
        EnterCodeActivity screen = Robolectric.buildActivity(EnterCodeActivity.class, intent).setup().get();
        assertEquals("Traffic, one year", screen.getTitle().toString());
        String refused = app.getString(R.string.INFO_SECURITY_WRONG_EXTENSION_CODE);

        screen.findViewById(R.id.submitButton).performClick();
        AlertDialog empty = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(refused, messageOf(empty));
        empty.dismiss();

        // Ten digits and ten letters whose checksum does not hold.
        ((EditText) screen.findViewById(R.id.enterCodeField)).setText("1100000000ABCDEFGHIJ");
        screen.findViewById(R.id.submitButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog malformed = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(malformed != empty);
        assertEquals(refused, messageOf(malformed));
    }

    private static String messageOf(AlertDialog dialog) {
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getMessage().toString();
    }
}
