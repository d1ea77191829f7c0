package se.pridatra.android.client.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.android.se.pridatra.lp.WisepilotSE.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.pridatra.android.client.Application;
import se.pridatra.android.client.BehindTheCheck;
import se.pridatra.android.client.report.ReportDataSource;
import se.pridatra.android.client.util.AddCacheContainer;
import se.pridatra.android.client.util.ObjectStash;
import se.pridatra.android.client.util.ResultReceiver;
import se.pridatra.android.client.util.ResultReceiverIntents;
import se.pridatra.android.client.util.ViewBase;
import se.pridatra.core.request.FavouritesManager;
import se.pridatra.model.GeoPoint;
import se.pridatra.model.Place;
import se.pridatra.model.Report;
import standin.programserver.ProgramServer;

/** The screens the first commit lacked, opened the way the program opens them. */
@RunWith(RobolectricTestRunner.class)
public class NewScreensTest {
    private final Application app = (Application) RuntimeEnvironment.getApplication();

    @Before
    public void startCore() {
        app.initCore();
    }

    static <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void aFavouriteTappedShowsOnTheMap() throws Exception {
        Place office = new Place((byte) 4, "Office", null, new GeoPoint(59.33f, 18.06f));
        FavouritesManager.getStore().addActive(office);
        try {
            FavouritesActivity favourites = open(new Intent(app, FavouritesActivity.class));
            ListView rows = favourites.findViewById(R.id.favourites_list);
            rows.performItemClick(null, rows.getAdapter().getCount() - 1, 0);
            Intent map = shadowOf(favourites).getNextStartedActivity();
            assertEquals(ShowMapActivity.class.getName(), map.getComponent().getClassName());
            assertSame(office, ObjectStash.fetch(map.getIntExtra("Destination", -1)));
        } finally {
            FavouritesManager.getStore().removeActive(office);
        }
    }

    @Test
    public void destinationScreensHandTheirPickToTheScreenThatAsked() throws Exception {
        // The trip planner asks for a start; "my current location" goes back as a ViewBase.
        Activity planner = Robolectric.buildActivity(PublicTransportFindActivity.class).get();
        Intent ask = new Intent(app, GetDestinationActivity.class);
        GetDestinationActivity.putIsToDestination(ask, false);
        ResultReceiverIntents.addResultReceiver(ask, new ResultReceiver(planner, Place.class, ViewBase.class));
        GetDestinationActivity pick = open(ask);
        ((ListView) pick.findViewById(R.id.get_destination_list)).performItemClick(null, 0, 0);
        assertTrue(pick.isFinishing());
        ResultReceiver back = ResultReceiverIntents.getFirstResultReceiver(shadowOf(pick).getResultIntent());
        assertTrue(back.getExtras().getBoolean("currentLocation"));

        // A position search lists the place at the position that the server reads from the typed
        // coordinates; picked, its information opens.
        ProgramServer server = BehindTheCheck.begin();
        try {
            Intent search = new Intent(app, DestinationSelectActivity.class);
            DestinationSelectActivity.putPositionSearch(search, "59.3", "18.05", new AddCacheContainer[] { null, null });
            DestinationSelectActivity select = LookupScreensTest.answered(open(search));
            ListView found = select.findViewById(R.id.destination_select_list);
            assertEquals(1, found.getAdapter().getCount());
            Place place = (Place) found.getAdapter().getItem(0);
            assertEquals(59.3f, place.position.latitude, 1e-4f);
            assertEquals(18.05f, place.position.longitude, 1e-4f);
            found.performItemClick(null, 0, 0);
            DestinationInfoActivity info = open(shadowOf(select).getNextStartedActivity());
            assertEquals(place.getName(), ((TextView) info.findViewById(R.id.destination_info_name)).getText().toString());
        } finally {
            BehindTheCheck.end(server);
        }
    }

    @Test
    public void travelPlanAndReportDetailsOpen() throws Exception {
        Intent plan = new Intent(app, TravelPlanActivity.class);
        plan.putExtra("BottomBar", true);
        TravelPlanActivity travel = open(plan);
        assertEquals(View.VISIBLE, travel.findViewById(R.id.bottom_bar).getVisibility());
        travel.findViewById(R.id.radio1).performClick();
        assertTrue(travel.isFinishing());

        ReportDataSource reports = new ReportDataSource(app);
        reports.open();
        Report report = new Report(0, 2);
        report.setPosition(new GeoPoint(59.3f, 18.0f));
        report.setTimeStamp(se.pridatra.palette.api.AppServices.frames.currentFrame());
        report.setMessage("Road closed");
        report.setMessageIndex(0);
        reports.save(report);
        int id = reports.getUnsentReports(false).get(0).getId();
        Intent details = new Intent(app, ReportDetailsActivity.class);
        details.putExtra("reportId", (long) id);
        ReportDetailsActivity screen = open(details);
        screen.findViewById(R.id.report_details_delete).performClick();
        assertTrue(screen.isFinishing());
        assertNull(reports.getReport(id));
        reports.close();
    }
}
