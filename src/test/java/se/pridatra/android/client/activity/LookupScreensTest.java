package se.pridatra.android.client.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.pridatra.android.client.activity.PublicTransportJourneyTest.settle;
import static se.pridatra.android.client.activity.SettingsScreensTest.open;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.android.se.pridatra.lp.WisepilotSE.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import se.pridatra.android.client.Application;
import se.pridatra.android.client.BehindTheCheck;
import se.pridatra.android.client.searchbar.PoiProvider;
import se.pridatra.android.client.util.ObjectStash;
import se.pridatra.android.client.util.ResultReceiverIntents;
import se.pridatra.core.request.FavouritesManager;
import se.pridatra.gps.UserSettings;
import se.pridatra.model.Catalog;
import se.pridatra.model.DestinationHistory;
import se.pridatra.model.PoiCategory;
import se.pridatra.model.Place;
import standin.programserver.ProgramServer;

/**
 * Searches through the program's server (its stand-in): places of a category near the position, a
 * category's subcategories, the category search that guidance opens, the person directory, an
 * address, a crossing, the search box's suggestions after what was searched before, and a
 * category with nothing near.
 */
@RunWith(RobolectricTestRunner.class)
public class LookupScreensTest {
    private final Application app = (Application) RuntimeEnvironment.getApplication();
    private ProgramServer server;

    @Before
    public void begin() throws Exception {
        server = BehindTheCheck.begin();
        settle();
        // The program's sync, as on a device that has no search categories and countries yet:
        // the server sends them.
        PoiCategory.version = 0;
        Catalog.stamp = 0;
        FavouritesManager.getInstance().getRequest(true, false);
        for (int i = 0; i < 20 && (PoiCategory.version == 0 || Catalog.stamp == 0); i++) {
            settle();
        }
    }

    @After
    public void stop() {
        BehindTheCheck.end(server);
    }

    /** The places search of the category named, as the drawer opens it. */
    private DestinationSelectActivity searchCategory(String category) throws Exception {
        FindPlacesActivity places = open(FindPlacesActivity.class).get();
        ListView categories = places.findViewById(R.id.find_categories_list);
        for (int i = 0; i < categories.getAdapter().getCount(); i++) {
            if (categories.getAdapter().getItem(i).toString().equals(category)) {
                categories.performItemClick(null, i, i);
            }
        }
        return answered(open(DestinationSelectActivity.class, shadowOf(places).getNextStartedActivity()).get());
    }

    /** The search screen once the server's answer shows (a local search waits for the map's requests to pause). */
    static DestinationSelectActivity answered(DestinationSelectActivity found) throws Exception {
        for (int i = 0; i < 20 && ((ListView) found.findViewById(R.id.destination_select_list)).getAdapter().getCount() == 0
                && found.findViewById(R.id.destination_select_empty).getVisibility() != View.VISIBLE; i++) {
            settle();
        }
        return found;
    }

    static List<String> names(ListView list) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((Place) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    @Test
    public void categorySearchListsTheNearestPlacesAndOpensOne() throws Exception {
        DestinationSelectActivity found = searchCategory("Hotel");
        ListView list = found.findViewById(R.id.destination_select_list);
        // Near the position, nearest first; the one in another town is left out.
        assertEquals(Arrays.asList("Seaview Hotel", "Linden Hotel"), names(list));

        list.performItemClick(null, 0, 0);
        DestinationInfoActivity info = open(DestinationInfoActivity.class, shadowOf(found).getNextStartedActivity()).get();
        assertEquals("Seaview Hotel", ((TextView) info.findViewById(R.id.destination_info_name)).getText().toString());
        assertTrue(((TextView) info.findViewById(R.id.destination_info_address)).getText().toString().contains("Harbour Road"));
        assertEquals("204 m", ((TextView) info.findViewById(R.id.destination_info_distance)).getText().toString());
    }

    @Test
    public void categoryWithSubcategoriesOffersThemAndOneSearches() throws Exception {
        FindPlacesActivity places = open(FindPlacesActivity.class).get();
        ListView categories = places.findViewById(R.id.find_categories_list);
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < categories.getAdapter().getCount(); i++) {
            shown.add(categories.getAdapter().getItem(i).toString());
        }
        assertEquals(Arrays.asList("Fuel", "Food and drink", "Parking", "Hotel", "Hospital"), shown);

        categories.performItemClick(null, 1, 1);
        AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter rows = choices.getListView().getAdapter();
        assertEquals(3, rows.getCount());
        assertEquals(app.getString(R.string.GENERAL_ALL),
                ((TextView) rows.getView(0, null, null).findViewById(R.id.text1)).getText().toString());
        assertEquals("Cafe", rows.getItem(2).toString());
        shadowOf(choices).clickOnItem(2);
        DestinationSelectActivity found = answered(
                open(DestinationSelectActivity.class, shadowOf(places).getNextStartedActivity()).get());
        assertEquals(Arrays.asList("Corner Cafe", "Lantern Coffee"), names(found.findViewById(R.id.destination_select_list)));
    }

    @Test
    public void personSearchListsTheDirectorysHitsInTheTownAsked() throws Exception {
        // The find menu offers the person search only where the catalogs have it.
        Catalog.hasInputs = false;
        int without = ((ListView) open(FindActivity.class).get().findViewById(android.R.id.list)).getAdapter().getCount();
        Catalog.hasInputs = true;
        FindActivity find = open(FindActivity.class).get();
        ListView rows = find.findViewById(android.R.id.list);
        assertEquals(without + 1, rows.getAdapter().getCount());
        rows.performItemClick(null, 1, R.string.BUTTON_PERSON);
        FindGeneralActivity form = open(FindGeneralActivity.class, shadowOf(find).getNextStartedActivity()).get();
        ((EditText) form.findViewById(R.id.edit1)).setText("lindqvist");
        ((EditText) form.findViewById(R.id.edit2)).setText("Stockholm");
        form.onClickFind(null);

        Intent search = shadowOf(form).getNextStartedActivity();
        DestinationSelectActivity found = answered(open(DestinationSelectActivity.class, search).get());
        assertEquals(Arrays.asList("Anna Lindqvist"), names(found.findViewById(R.id.destination_select_list)));
    }

    /** The find form in the context given, opened as the find menu's case for it opens it. */
    private static FindGeneralActivity form(int searchType, int context) {
        FindActivity find = open(FindActivity.class).get();
        Intent intent = ResultReceiverIntents.createIntent(find, FindGeneralActivity.class);
        BaseActivity.putSearchType(intent, searchType);
        ResultReceiverIntents.putActivityContext(intent, context);
        return open(FindGeneralActivity.class, intent).get();
    }

    @Test
    public void addressTypedOnTheFindScreenGivesItsHitThatOpens() throws Exception {
        FindGeneralActivity form = form(5, 1);
        ((EditText) form.findViewById(R.id.edit1)).setText("quay street");
        ((EditText) form.findViewById(R.id.edit2)).setText("Stockholm");
        ((EditText) form.findViewById(R.id.edit4)).setText("3");
        form.onClickFind(null);

        DestinationSelectActivity found = answered(
                open(DestinationSelectActivity.class, shadowOf(form).getNextStartedActivity()).get());
        ListView list = found.findViewById(R.id.destination_select_list);
        assertEquals(Arrays.asList("Quay Street 3"), names(list));
        // The hits are listed, and the wait for them is gone.
        assertNull(found.progressDialog);
        list.performItemClick(null, 0, 0);
        DestinationInfoActivity info = open(DestinationInfoActivity.class, shadowOf(found).getNextStartedActivity()).get();
        assertEquals("Quay Street 3", ((TextView) info.findViewById(R.id.destination_info_name)).getText().toString());
        assertTrue(((TextView) info.findViewById(R.id.destination_info_address)).getText().toString().contains("Stockholm"));
    }

    /** A country whose form asks for the state and the house number has a field for each. */
    @Test
    public void addressFormWithStateAndNumberHasAFieldForEach() throws Exception {
        UserSettings settings = UserSettings.getInstance();
        String country = settings.language;
        settings.language = "usa";
        try {
            ViewGroup fields = form(5, 1).findViewById(R.id.activity_find_general_viewcontainer);
            List<String> labels = new ArrayList<String>();
            for (int i = 0; i < fields.getChildCount(); i++) {
                View field = fields.getChildAt(i);
                if (field instanceof TextView && !(field instanceof EditText) && !(field instanceof Button)) {
                    labels.add(((TextView) field).getText().toString());
                }
            }
            assertEquals(Arrays.asList("Country", "State", "City", "Street", "Number"), labels);
        } finally {
            settings.language = country;
        }
    }

    @Test
    public void crossingOfTwoStreetsIsFoundWhereTheyMeet() throws Exception {
        FindGeneralActivity form = form(7, 4);
        ((EditText) form.findViewById(R.id.edit1)).setText("Quay Street");
        ((EditText) form.findViewById(R.id.edit2)).setText("Harbour Road");
        ((EditText) form.findViewById(R.id.edit3)).setText("Stockholm");
        form.onClickFind(null);

        DestinationSelectActivity found = answered(
                open(DestinationSelectActivity.class, shadowOf(form).getNextStartedActivity()).get());
        ListView list = found.findViewById(R.id.destination_select_list);
        assertEquals(Arrays.asList("Quay Street / Harbour Road"), names(list));
        Place crossing = (Place) list.getAdapter().getItem(0);
        // Where the two streets' lines meet.
        assertEquals(59.32951, crossing.position.latitude, 0.00002);
        assertEquals(18.07112, crossing.position.longitude, 0.00002);
    }

    @Test
    public void searchBoxSuggestsTheNamesHoldingTheTextNearestFirst() throws Exception {
        DestinationHistory.INSTANCE.add("Central station");
        DestinationHistory.INSTANCE.add("Hotel Opera");
        Robolectric.setupContentProvider(PoiProvider.class, PoiProvider.authority);
        Cursor cursor = app.getContentResolver().query(
                Uri.parse("content://" + PoiProvider.authority + "/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/hot"),
                null, null, new String[] { "hot" }, null);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < 50 && !rows.contains("Linden Hotel"); i++) {
            Thread.sleep(100);
            rows.clear();
            for (boolean more = cursor.moveToFirst(); more; more = cursor.moveToNext()) {
                rows.add(cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
            }
        }
        // What was searched before comes first, matched without regard to case; the rest is left out.
        cursor.moveToFirst();
        assertEquals(PoiProvider.historyIcon, cursor.getInt(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_ICON_1)));
        cursor.close();
        assertEquals("Hotel Opera", rows.get(0));
        assertFalse(rows.contains("Central station"));
        // The server's places, nearest first, beside the program's own category of that name.
        int first = rows.indexOf("Seaview Hotel");
        assertEquals(rows.toString(), Arrays.asList("Seaview Hotel", "Linden Hotel", "Castle Hill Hotel"),
                rows.subList(Math.max(first, 0), Math.min(first + 3, rows.size())));
        assertTrue(rows.contains("Hotel"));
    }

    @Test
    public void categoryWithNothingNearShowsNothingFound() throws Exception {
        DestinationSelectActivity found = searchCategory("Hospital");
        TextView empty = found.findViewById(R.id.destination_select_empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(app.getString(R.string.GENERAL_NO_PLACES_FOUND), empty.getText().toString());
    }

    /** The places search along the route, as guidance opens it, stays along the route when the screen is made anew. */
    @Test
    public void placesAlongTheRouteStayAlongItWhenTheScreenIsRecreated() {
        Intent intent = new Intent(app, FindPlacesActivity.class).putExtra("alongRoute", true);
        ActivityController<FindPlacesActivity> places = open(FindPlacesActivity.class, intent);
        String along = app.getString(R.string.BUTTON_FIND_ALONG_ROUTE);
        assertEquals(along, places.get().getTitle().toString());
        assertEquals(along, places.recreate().get().getTitle().toString());
    }

    /** The search options list the places searched before under their header. */
    @Test
    public void searchOptionsShowTheHeaderOverThePlacesSearchedBefore() {
        Place bakery = new Place();
        bakery.setName("Bakery");
        UserSettings.getInstance().recentPlaces.addElement(bakery);
        try {
            SearchOptionsAdapter options = new SearchOptionsAdapter(app, 1);
            assertEquals(app.getString(R.string.FAVOURITES_OLD_SEARCH_RESULTS),
                    ((TextView) options.getView(5, null, null)).getText().toString());
            assertEquals("Bakery", ((TextView) options.getView(6, null, null).findViewById(R.id.text1)).getText().toString());
        } finally {
            UserSettings.getInstance().recentPlaces.removeElement(bakery);
        }
    }

    /** The category search, as guidance opens it, starts the local search around the position. */
    @Test
    public void categorySearchStartsTheLocalSearchAroundThePosition() {
        Intent intent = new Intent(app, FindCategoryActivity.class);
        FindCategoryActivity.putCategory(intent, new PoiCategory(3000, "Gas stations", 0, null), null);
        FindCategoryActivity search = open(FindCategoryActivity.class, intent).get();
        assertEquals("Gas stations", search.getTitle().toString());
        Intent started = shadowOf(search).getNextStartedActivity();
        assertEquals(DestinationSelectActivity.class.getName(), started.getComponent().getClassName());
        // The list, not opened here, would take back what the search stashed for it.
        ObjectStash.fetch(started.getIntExtra("search", -1));
        ObjectStash.fetch(started.getIntExtra("query", -1));
    }
}
