package se.pridatra.android.client.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static se.pridatra.android.client.activity.SettingsScreensTest.open;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.pridatra.android.client.Application;
import se.pridatra.model.Item2;

/** The category search, as guidance opens it. */
@RunWith(RobolectricTestRunner.class)
public class SearchScreensTest {
    private final Application app = (Application) RuntimeEnvironment.getApplication();

    @Before
    public void startCore() {
        app.initCore();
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
