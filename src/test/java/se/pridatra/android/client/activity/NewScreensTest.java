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
import se.pridatra.android.client.drawer.DrawerAdapter;
import se.pridatra.android.client.drawer.DrawerMenu;
import se.pridatra.android.client.drawer.MenuEntry;
import se.pridatra.android.client.report.ReportDataSource;
import se.pridatra.android.client.util.AddCacheContainer;
import se.pridatra.android.client.util.ResultReceiver;
import se.pridatra.android.client.util.ResultReceiverIntents;
import se.pridatra.android.client.util.ViewBase;
import se.pridatra.core.request.FavouritesManager;
import se.pridatra.core.request.UserManagerDelegate;
import se.pridatra.gps.Core;
import se.pridatra.model.GeoPoint;
import se.pridatra.model.Item2;
import se.pridatra.model.Place;
import se.pridatra.model.Report;

/** The screens the first commit lacked, opened the way the program opens them. */
@RunWith(RobolectricTestRunner.class)
public class NewScreensTest {
    private final Application app = (Application) RuntimeEnvironment.getApplication();

    @Before
    public void startCore() {
        app.initCore();
    }

    private static <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Taps the drawer row with the given id and returns the screen it opens. */
    private static Intent tapDrawer(BaseActivity host, int id) {
        ListView list = new ListView(host);
        DrawerAdapter rows = new DrawerAdapter(host, R.layout.composite_menu_item, null);
        for (MenuEntry entry : DrawerMenu.buildMenu(host)) {
            rows.addItem(entry);
        }
        list.setAdapter(rows);
        int position = 0;
        for (MenuEntry entry : DrawerMenu.buildMenu(host)) {
            if (entry.getId() == id) {
                new DrawerItemClickListener(host).onItemClick(list, null, position, id);
                return shadowOf(host).getNextStartedActivity();
            }
            position++;
        }
        throw new AssertionError("no drawer row " + id);
    }

    @Test
    public void drawerOpensFindPlacesFavouritesTripsAndTheAccountPage() throws Exception {
        Place office = new Place((byte) 4, "Office", null, new GeoPoint(59.33f, 18.06f));
        FavouritesManager.getStore().addActive(office);
        BaseActivity host = open(new Intent(app, TravelPlanActivity.class));
        // Find places is a child row of the drawer's find entry; no categories are loaded yet.
        Item2.roots = null;
        Item2.items = null;
        new MenuItemClickListener(host).onItemClick(null, null, 0, R.string.BUTTON_FIND_PLACES);
        FindPlacesActivity find = open(shadowOf(host).getNextStartedActivity());
        assertTrue(find.findViewById(R.id.find_categories_empty).isShown());

        FavouritesActivity favourites = open(tapDrawer(host, R.string.BUTTON_FAVOURITES));
        ListView rows = favourites.findViewById(R.id.favourites_list);
        assertTrue(rows.getAdapter().getCount() > 0);
        rows.performItemClick(null, rows.getAdapter().getCount() - 1, 0);
        assertEquals(ShowMapActivity.class.getName(),
                shadowOf(favourites).getNextStartedActivity().getComponent().getClassName());

        MyTripsActivity trips = open(tapDrawer(host, R.string.MY_TRIPS));
        assertEquals(app.getString(R.string.MY_TRIPS), trips.getTitle().toString());

        MyWisepilotActivity account = open(tapDrawer(host, R.string.MOBILE_SHOP_MY_WISEPILOT));
        ((ListView) account.findViewById(R.id.account_list)).performItemClick(null, 1, 0);
        UserManagerDelegate router = Core.getInstance().network.getDelegate();
        RegisterActivity register = open(shadowOf(account).getNextStartedActivity());
        assertTrue(register.findViewById(R.id.registerButton).isShown());
        // The register screen makes itself the user manager's delegate and never hands it back.
        assertSame(register, Core.getInstance().network.getDelegate());
        Core.getInstance().network.setDelegate(router);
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

        // A position search lists the place the server answers; picked, its information opens.
        Intent search = new Intent(app, DestinationSelectActivity.class);
        DestinationSelectActivity.putPositionSearch(search, "59.3", "18.0", new AddCacheContainer[] { null, null });
        DestinationSelectActivity select = open(search);
        select.onResultReceived(null, 2, new GeoPoint(59.3f, 18.0f));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ListView found = select.findViewById(R.id.destination_select_list);
        assertEquals(1, found.getAdapter().getCount());
        found.performItemClick(null, 0, 0);
        DestinationInfoActivity info = open(shadowOf(select).getNextStartedActivity());
        assertEquals(((Place) found.getAdapter().getItem(0)).getName(),
                ((TextView) info.findViewById(R.id.destination_info_name)).getText().toString());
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
