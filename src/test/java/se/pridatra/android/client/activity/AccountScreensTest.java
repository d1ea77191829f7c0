package se.pridatra.android.client.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.pridatra.android.client.activity.SettingsScreensTest.open;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.android.se.pridatra.lp.WisepilotSE.R;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import se.pridatra.android.client.Application;

/** The profile: a malformed address refused, and home after setup. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
    private final Application app = (Application) RuntimeEnvironment.getApplication();

    @Before
    public void startCore() {
        app.initCore();
    }

    @Test
    public void profileRefusesAMalformedAddressAndLeadsHomeFromSetup() {
        Intent intent = new Intent(app, MyProfileActivity.class);
        intent.putExtra("makeRequest", true);
        intent.putExtra("goToHome", true);
        intent.putExtra("email", "driver@example.com");
        MyProfileActivity profile = open(MyProfileActivity.class, intent).get();
        EditText email = profile.findViewById(R.id.email_edit);
        assertEquals("driver@example.com", email.getText().toString());

        email.setText("not an address");
        profile.findViewById(R.id.save_button).performClick();
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(refused.isShowing());
        assertEquals(app.getString(R.string.INFO_PLEASE_ENTER_A_VALID_EMAIL_ADRESS),
                shadowOf(refused).getMessage().toString());

        profile.onBackPressed();
        assertEquals(ShowMapActivity.class.getName(),
                shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
    }
}
