package se.pridatra.android.client.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static se.pridatra.android.client.activity.SettingsScreensTest.open;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.android.se.pridatra.lp.WisepilotSE.R;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.pridatra.android.client.Application;
import se.pridatra.android.client.util.ResultReceiverIntents;
import se.pridatra.model.Catalog;
import se.pridatra.model.Item2;

/** The search menu, the person/company form and the category search, as guidance opens them. */
@RunWith(RobolectricTestRunner.class)
public class SearchScreensTest {
    private final Application app = (Application) RuntimeEnvironment.getApplication();

    @Before
    public void startCore() {
        app.initCore();
    }

    @Test
    public void findMenuOffersPersonSearchOnlyWhereTheCatalogsHaveIt() {
        Catalog.hasInputs = false;
        ListView rows = open(FindActivity.class).get().findViewById(android.R.id.list);
        assertEquals(1, rows.getAdapter().getCount());

        Catalog.hasInputs = true;
        FindActivity find = open(FindActivity.class).get();
        rows = find.findViewById(android.R.id.list);
        assertEquals(2, rows.getAdapter().getCount());
        rows.performItemClick(null, 1, R.string.BUTTON_PERSON);
        Intent person = shadowOf(find).getNextStartedActivity();
        assertEquals(FindGeneralActivity.class.getName(), person.getComponent().getClassName());
        assertEquals(6, person.getIntExtra("searchType", 0));

        FindGeneralActivity form = open(FindGeneralActivity.class, person).get();
        assertEquals(2, ResultReceiverIntents.getActivityContext(form));
        assertEquals(app.getString(R.string.BUTTON_FIND_PERSON), form.getTitle().toString());
    }

    @Test
    public void categorySearchStartsTheLocalSearchAroundThePosition() {
        Intent intent = new Intent(app, FindCategoryActivity.class);
        FindCategoryActivity.putCategory(intent, new Item2(3000, "Gas stations", 0, null), null);
        FindCategoryActivity search = open(FindCategoryActivity.class, intent).get();
        assertEquals("Gas stations", search.getTitle().toString());
        assertEquals(DestinationSelectActivity.class.getName(),
                shadowOf(search).getNextStartedActivity().getComponent().getClassName());
    }
}
