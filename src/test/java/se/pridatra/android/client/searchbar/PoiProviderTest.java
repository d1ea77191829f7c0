package se.pridatra.android.client.searchbar;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.pridatra.android.client.Application;
import se.pridatra.model.DestinationHistory;
import se.pridatra.model.Item2;
import se.pridatra.model.RecentDestinations;

/** The search bar's suggestions: what was searched before and the shared categories. */
@RunWith(RobolectricTestRunner.class)
public class PoiProviderTest {

    @Test
    public void suggestionQueryAnswersMatchingHistoryAndCategories() {
        Application app = (Application) RuntimeEnvironment.getApplication();
        app.initCore();
        // What the categories' load leaves: the shared ones, also in recent bucket 6.
        Item2 cafes = new Item2(1, "Cafes", 0, null);
        cafes.shared = true;
        Item2.items = new Item2[] {cafes, new Item2(2, "Car wash", 0, null)};
        RecentDestinations.INSTANCE.addFromSource(6, "Cafes", null, true);
        DestinationHistory.INSTANCE.add("Central station");
        DestinationHistory.INSTANCE.add("Cafe Opera");
        Robolectric.setupContentProvider(PoiProvider.class, PoiProvider.authority);

        Cursor cursor = app.getContentResolver().query(
                Uri.parse("content://" + PoiProvider.authority + "/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/CAF"),
                null, null, new String[] {"CAF"}, null);

        List<String> rows = new ArrayList<String>();
        for (boolean more = cursor.moveToFirst(); more; more = cursor.moveToNext()) {
            rows.add(cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)) + "|"
                    + cursor.getInt(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_ICON_1)) + "|"
                    + cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_ACTION)));
        }
        cursor.close();
        // History first, matched without regard to case; then the shared category; the rest left out.
        List<String> expected = new ArrayList<String>();
        expected.add("Cafe Opera|" + PoiProvider.historyIcon + "|" + Intent.ACTION_SEARCH);
        expected.add("Cafes|" + PoiProvider.searchIcon + "|" + Intent.ACTION_SEARCH);
        assertEquals(expected, rows);
        assertEquals(SearchManager.SUGGEST_MIME_TYPE, app.getContentResolver().getType(
                Uri.parse("content://" + PoiProvider.authority + "/" + SearchManager.SUGGEST_URI_PATH_QUERY)));
    }
}
