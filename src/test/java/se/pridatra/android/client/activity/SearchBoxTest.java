package se.pridatra.android.client.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static se.pridatra.android.client.activity.LookupScreensTest.answered;
import static se.pridatra.android.client.activity.LookupScreensTest.names;
import static se.pridatra.android.client.activity.PublicTransportJourneyTest.settle;
import static se.pridatra.android.client.activity.SettingsScreensTest.open;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.android.se.pridatra.lp.WisepilotSE.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import se.pridatra.android.client.Application;
import se.pridatra.android.client.BehindTheCheck;
import se.pridatra.android.client.searchbar.PoiProvider;
import se.pridatra.core.request.CountingDataInputStream;
import se.pridatra.core.request.FavouritesManager;
import se.pridatra.core.request.ServerRequest;
import se.pridatra.gps.Core;
import se.pridatra.model.GeoPoint;
import se.pridatra.model.GpsFix;
import se.pridatra.model.LocalSearch;
import se.pridatra.model.Place;
import se.pridatra.util.Utils;
import standin.programserver.ProgramServer;

/**
 * The search box that the map and the find menu open (onSearchRequested, triggerSearch): the
 * system, which Robolectric does not run, reads their searchable screen from the manifest and sends
 * it the text typed or the suggestion row picked, as these tests do.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchBoxTest {
    private final Application app = (Application) RuntimeEnvironment.getApplication();
    private ProgramServer server;

    @Before
    public void begin() throws Exception {
        server = BehindTheCheck.begin();
        settle();
    }

    @After
    public void stop() {
        BehindTheCheck.end(server);
    }

    /** The searchable screen that the activities calling the search box name, as the system reads it. */
    private SearchableInfo searchable() throws Exception {
        PackageManager packages = app.getPackageManager();
        String name = null;
        for (Class<?> caller : Arrays.asList(FindActivity.class, ShowMapActivity.class)) {
            name = packages.getActivityInfo(new ComponentName(app, caller), PackageManager.GET_META_DATA)
                    .metaData.getString("android.app.default_searchable");
            assertEquals(SearchActivity.class.getName(), name);
        }
        ActivityInfo screen = packages.getActivityInfo(new ComponentName(app, name), PackageManager.GET_META_DATA);
        return SearchableInfo.getActivityMetaData(app, screen, 0);
    }

    /** The search screen's list once the server's answer shows. */
    private DestinationSelectActivity searched(Intent picked) throws Exception {
        SearchActivity search = open(SearchActivity.class, picked.setComponent(searchable().getSearchActivity())).get();
        return answered(open(DestinationSelectActivity.class, shadowOf(search).getNextStartedActivity()).get());
    }

    @Test
    public void typedNameListsThePlacesHoldingItNearestFirstAndOneOpens() throws Exception {
        // In Uppsala, 60 km from the other two hotels.
        Core.getInstance().events.lastPosition = new GpsFix(59.856f, 17.632f, 0);
        DestinationSelectActivity found = searched(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "hotel"));
        ListView list = found.findViewById(R.id.destination_select_list);
        assertEquals(Arrays.asList("Castle Hill Hotel", "Linden Hotel", "Seaview Hotel"), names(list));

        list.performItemClick(null, 1, 1);
        DestinationInfoActivity info = open(DestinationInfoActivity.class, shadowOf(found).getNextStartedActivity()).get();
        assertEquals("Linden Hotel", ((TextView) info.findViewById(R.id.destination_info_name)).getText().toString());
    }

    @Test
    public void textThatNoPlaceHoldsShowsNoPlacesFound() throws Exception {
        TextView empty = searched(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "opera"))
                .findViewById(R.id.destination_select_empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(app.getString(R.string.GENERAL_NO_PLACES_FOUND), empty.getText().toString());
    }

    @Test
    public void answerCutShortShowsTheRequestFailed() throws Exception {
        DestinationSelectActivity found = searched(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "opera"));
        ServerRequest request = ServerRequest.createOnlineSearch("opera", Core.getInstance().events.getLastPosition(), 0, null);
        request.join(10000);
        // The answer's two header bytes, and then the stream ends before its first record.
        new LocalSearch(found, "opera", false).onResultReceived(request, 36, new CountingDataInputStream(new byte[] { 0, 0 }, false));
        settle();
        assertEquals(Utils.errorMessage((byte) -10, null),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void favouriteSuggestedOpensItsPlace() throws Exception {
        // The program's sync, which also gives the search categories that the suggestions hold
        // and replaces the favourites with the server's.
        FavouritesManager.getInstance().getRequest(true, false).join(10000);
        Place cottage = new Place();
        cottage.setName("Summer Cottage");
        cottage.position = new GeoPoint(59.33f, 18.06f);
        FavouritesManager.getStore().addActive(cottage);
        try {
            // The suggestion row, from the authority that the searchable screen names.
            SearchableInfo box = searchable();
            Robolectric.setupContentProvider(PoiProvider.class, PoiProvider.authority);
            Cursor rows = app.getContentResolver().query(
                    Uri.parse("content://" + box.getSuggestAuthority() + "/" + SearchManager.SUGGEST_URI_PATH_QUERY),
                    null, box.getSuggestSelection(), new String[] { "cottage" }, null);
            rows.moveToFirst();
            Intent picked = new Intent(rows.getString(rows.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_ACTION)))
                    .setData(Uri.parse(rows.getString(rows.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA))));
            rows.close();

            SearchActivity search = open(SearchActivity.class, picked.setComponent(box.getSearchActivity())).get();
            DestinationInfoActivity info = open(DestinationInfoActivity.class, shadowOf(search).getNextStartedActivity()).get();
            assertEquals("Summer Cottage", ((TextView) info.findViewById(R.id.destination_info_name)).getText().toString());
        } finally {
            FavouritesManager.getStore().removeActive(cottage);
        }
    }
}
