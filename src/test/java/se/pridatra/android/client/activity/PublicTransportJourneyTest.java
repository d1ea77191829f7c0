package se.pridatra.android.client.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.pridatra.android.client.activity.SettingsScreensTest.open;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.android.se.pridatra.lp.WisepilotSE.R;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import se.pridatra.android.client.Application;
import se.pridatra.android.client.BehindTheCheck;
import se.pridatra.android.client.util.ObjectStash;
import se.pridatra.android.client.util.RowItem;
import se.pridatra.core.request.FavouritesManager;
import se.pridatra.gps.Core;
import se.pridatra.model.Destinations;
import se.pridatra.model.GeoPoint;
import se.pridatra.model.Place;
import se.pridatra.model.Segment;
import se.pridatra.util.Utils;
import standin.programserver.ProgramServer;

/**
 * Public transport through the program's server (its stand-in): a journey from the current
 * position to a favourite, its suggestions and legs; the home widget's "Take me home", with and
 * without a home stored; the server's refusals shown once.
 */
@RunWith(RobolectricTestRunner.class)
public class PublicTransportJourneyTest {
    private final Application app = (Application) RuntimeEnvironment.getApplication();
    private ProgramServer server;
    private final List<Place> favourites = new ArrayList<Place>();

    @Before
    public void begin() throws Exception {
        server = BehindTheCheck.begin();
        // The favourites' sync that a change before asks for, done before the test adds its own.
        FavouritesManager.getStore();
        settle();
    }

    /** Stops the server, and leaves no favourite behind for the tests after. */
    @After
    public void stop() throws Exception {
        BehindTheCheck.end(server);
        for (Place place : favourites) {
            FavouritesManager.getStore().removeActive(place);
        }
    }

    /** Runs the main looper until it and the requests in the background are done; fails if it never settles. */
    static void settle() throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 40; i++) {
            for (int n = 0; !looper.isIdle(); n++) {
                assertTrue("the main looper keeps running", n < 1000);
                looper.runOneTask();
            }
            Thread.sleep(50);
        }
    }

    private Place favourite(String name, int latitude, int longitude) throws Exception {
        Place place = new Place();
        place.setName(name);
        place.position = new GeoPoint(latitude, longitude);
        FavouritesManager.getStore().addActive(place);
        favourites.add(place);
        return place;
    }

    /** The public transport form as the drawer opens it. */
    private ActivityController<PublicTransportFindActivity> openFromDrawer() {
        Intent intent = new Intent(app, PublicTransportFindActivity.class);
        intent.putExtra("fromDestinationId", ObjectStash.store(null));
        Place prompt = new Place();
        prompt.setName(app.getString(R.string.PUBLIC_TRANSPORT_PLEASE_SELECT_A_DESTINATION));
        intent.putExtra("toDestinationId", ObjectStash.store(prompt));
        return open(PublicTransportFindActivity.class, intent);
    }

    /** Picks the place named on the screen that the form's row opens; the form gets it back and shows again. */
    private static void choose(ActivityController<PublicTransportFindActivity> controller, int row, String name) {
        Activity form = controller.get();
        ((ListView) form.findViewById(android.R.id.list)).performItemClick(null, row, row);
        controller.pause();
        pick(form, shadowOf(form).getNextStartedActivityForResult().intent, name);
        controller.resume();
    }

    /** Picks the place named on the chooser that the form asked for; the form gets it back. */
    private static void pick(Activity form, Intent asked, String name) {
        GetDestinationActivity chooser = open(GetDestinationActivity.class, asked).get();
        ListView places = chooser.findViewById(R.id.get_destination_list);
        for (int i = 0; i < places.getAdapter().getCount(); i++) {
            if (name.equals(((RowItem) places.getAdapter().getItem(i)).getTitle())) {
                places.performItemClick(null, i, i);
            }
        }
        shadowOf(form).receiveResult(asked, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
    }

    private static String row(ListView list, int row) {
        return (String) ((Map<?, ?>) list.getAdapter().getItem(row)).get("text2");
    }

    @Test
    public void journeyToAFavouriteListsItsSuggestionsAndTheirLegs() throws Exception {
        favourite("Work", 5934720, 1805050);
        ActivityController<PublicTransportFindActivity> controller = openFromDrawer();
        choose(controller, 1, "Work");
        PublicTransportFindActivity form = controller.get();
        assertEquals("Work", row(form.findViewById(android.R.id.list), 1));

        form.findViewById(R.id.publictransport_find_find).performClick();
        long asked = System.currentTimeMillis() / 1000;
        settle();
        // The wait is closed under the suggestions.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Intent results = shadowOf(form).getNextStartedActivity();
        assertEquals(PublicTransportResultsActivity.class.getName(), results.getComponent().getClassName());
        PublicTransportResultsActivity suggestions = open(PublicTransportResultsActivity.class, results).get();
        ListView trips = suggestions.findViewById(android.R.id.list);
        // The line's next two departures from the stop nearest the position, after the time asked.
        assertEquals(2, trips.getAdapter().getCount());
        assertTrue(row(trips, 0).endsWith("Walk, Bus 4, Walk"));

        trips.performItemClick(null, 0, 0);
        ListAdapter legs = ((ListView) open(PublicTransportDetailsActivity.class, shadowOf(suggestions).getNextStartedActivity())
                .get().findViewById(android.R.id.list)).getAdapter();
        assertEquals(3, legs.getCount());
        // Only walking legs can be picked.
        assertTrue(legs.isEnabled(0));
        assertFalse(legs.isEnabled(1));
        Segment walk = (Segment) legs.getItem(0);
        Segment bus = (Segment) legs.getItem(1);
        assertEquals("Market Square", walk.remark);
        assertTrue(walk.startTime.getUnixSeconds() >= asked);
        assertEquals("Bus 4", bus.label);
        assertEquals("towards North Gate", bus.note);
        assertEquals("Birch Park", bus.remark);
        assertEquals("Work", ((Segment) legs.getItem(2)).remark);
    }

    /** The intent of the home widget's button, once the launcher has asked the widget to update. */
    private Intent homeWidgetButton() {
        new HomeWidget().onUpdate(app, AppWidgetManager.getInstance(app), new int[] { 1 });
        return shadowOf(PendingIntent.getActivity(app, 0, new Intent(app, PublicTransportFindActivity.class),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE)).getSavedIntent();
    }

    @Test
    public void takeMeHomeOpensPublicTransportToTheStoredHome() throws Exception {
        favourite("Home", 5930300, 1807000);
        PublicTransportFindActivity form = open(PublicTransportFindActivity.class, homeWidgetButton()).get();
        settle();
        assertNull(shadowOf(form).getNextStartedActivity());
        ListView rows = form.findViewById(android.R.id.list);
        assertEquals(app.getString(R.string.GENERAL_MY_CURRENT_LOCATION), row(rows, 0));
        assertEquals("Home", row(rows, 1));
    }

    @Test
    public void refusalsOfTheSearchAreShownOnce() throws Exception {
        // Too close for public transport: the server's reason, in the screen's own dialog.
        favourite("Corner", 5933050, 1806850);
        ActivityController<PublicTransportFindActivity> controller = openFromDrawer();
        choose(controller, 1, "Corner");
        PublicTransportFindActivity form = controller.get();
        form.findViewById(R.id.publictransport_find_find).performClick();
        settle();
        assertEquals(form.getString(R.string.GENERAL_MY_CURRENT_LOCATION) + " and Corner are only 62 m apart: walk there.",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // The wait is closed under the reason.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));

        // A user the server was not told of: the program's message, once.
        int shown = ShadowDialog.getShownDialogs().size();
        Core.getInstance().network.userCode = "OTHERUSER1";
        form.findViewById(R.id.publictransport_find_find).performClick();
        settle();
        assertEquals(shown + 2, ShadowDialog.getShownDialogs().size()); // the wait, then the message
        assertEquals(Utils.errorMessage((byte) 61, null),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertFalse(form.isFinishing());
    }

    /** With no home stored, the widget's form asks for one, and stores the favourite chosen as Home. */
    @Test
    public void homeWidgetAsksForAHomeWhenNoneIsStoredAndStoresThePlaceChosen() throws Exception {
        Place cottage = favourite("Lake Cottage", 5933050, 1806850);
        Intent home = homeWidgetButton();
        assertEquals(8, home.getIntExtra("activityBehaviour", 0));

        PublicTransportFindActivity find = open(PublicTransportFindActivity.class, home).get();
        Intent asked = shadowOf(find).getNextStartedActivityForResult().intent;
        assertEquals(GetDestinationActivity.class.getName(), asked.getComponent().getClassName());

        // The favourite picked comes back to the form, which stores it as Home beside the favourite.
        pick(find, asked, "Lake Cottage");
        Destinations stored = FavouritesManager.getStore();
        for (int i = 0; i < stored.activeCount(); i++) {
            if ("Home".equals(stored.getActive(i).getName())) {
                favourites.add(stored.getActive(i));
            }
        }
        assertEquals(2, favourites.size());
        assertEquals(cottage.position, favourites.get(1).position);

        // The next press finds the Home and asks for none.
        assertNull(shadowOf(open(PublicTransportFindActivity.class, homeWidgetButton()).get()).getNextStartedActivityForResult());
    }
}
