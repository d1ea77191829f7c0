package se.pridatra.android.client.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.pridatra.android.client.activity.SettingsScreensTest.open;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.android.se.pridatra.lp.WisepilotSE.R;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import se.pridatra.android.client.Application;
import se.pridatra.android.client.util.ObjectStash;
import se.pridatra.model.Place;

/** The profile, a trip report, a favourite's details, the map reports and the drive report. */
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

    @Test
    public void tripReportFavouriteDetailsAndReportsOpen() {
        Intent trip = new Intent(app, EditTripActivity.class);
        trip.putExtra("TripId", 7);
        Spinner kinds = open(EditTripActivity.class, trip).get().findViewById(R.id.tripreport_change_type);
        assertEquals(app.getResources().getStringArray(R.array.mytrips_filter).length, kinds.getCount());

        Place favourite = new Place();
        favourite.setName("Office");
        Intent info = new Intent(app, EditInfoActivity.class);
        info.putExtra("Destination", ObjectStash.store(favourite));
        assertEquals("Office", ((TextView) open(EditInfoActivity.class, info).get().findViewById(R.id.nameEdit))
                .getText().toString());

        assertEquals(app.getString(R.string.OPTIONS_MENU_NAME), open(ReportActivity.class).get().getTitle().toString());
        open(DriveReportActivity.class);
    }
}
