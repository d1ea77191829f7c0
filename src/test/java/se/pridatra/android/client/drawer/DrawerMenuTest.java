package se.pridatra.android.client.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.android.se.pridatra.lp.WisepilotSE.R;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.pridatra.android.client.Application;
import se.pridatra.android.client.activity.GuidanceActivity;
import se.pridatra.android.client.activity.ShowMapActivity;
import se.pridatra.android.client.util.RowItem;
import se.pridatra.gps.UserSettings;
import se.pridatra.model.Catalog;

/** The drawer menu's entries for what the account and the country offer. */
@RunWith(RobolectricTestRunner.class)
public class DrawerMenuTest {

    private Context context;
    private UserSettings settings;

    @Before
    public void start() {
        ((Application) RuntimeEnvironment.getApplication()).initCore();
        context = RuntimeEnvironment.getApplication();
        settings = UserSettings.getInstance();
        settings.hasPublicTransport = settings.hasHbrd = settings.hasSpeedCameras = settings.hasSafeLane = settings.hasTbt = false;
        Catalog.hasInputs = Catalog.hasHandlers = false;
    }

    @Test
    public void basicAccountGetsTheFixedEntries() {
        List<MenuEntry> menu = DrawerMenu.buildMenu(context);
        assertEquals(Arrays.asList((long) R.string.MOBILE_SHOP_MY_SHOP, (long) R.string.BUTTON_MAP,
                (long) R.string.BUTTON_FIND_PLACES, (long) R.string.BUTTON_FAVOURITES, (long) R.string.OPTIONS_MENU_NAME,
                (long) R.string.MY_TRIPS, (long) R.string.MOBILE_SHOP_MY_WISEPILOT, (long) R.string.BUTTON_SETTINGS,
                (long) R.string.BUTTON_HELP), ids(menu));
        assertEquals(context.getString(R.string.BUTTON_MAP), menu.get(1).getTitle());
        // Find is a plain entry without person or company search; settings always open a list.
        assertFalse(menu.get(2).hasChildren());
        assertEquals(Arrays.asList((long) R.string.SETTINGS_GENERAL, (long) R.string.SETTINGS_MAP,
                (long) R.string.SETTINGS_GPS), childIds(menu.get(7)));
    }

    /** The catalogs' inputs and handlers give find its person and company searches. */
    @Test
    public void catalogsWithInputsAndHandlersGiveFindItsSearches() {
        Catalog.hasInputs = Catalog.hasHandlers = true;
        assertEquals(Arrays.asList((long) R.string.BUTTON_FIND_PLACES, (long) R.string.BUTTON_FIND_PERSON,
                (long) R.string.BUTTON_FIND_COMPANY), childIds(DrawerMenu.buildMenu(context).get(2)));
    }

    @Test
    public void drawerIsHiddenOnTheStartAndGuidanceScreens() {
        assertFalse(DrawerMenu.isVisibleActivity(GuidanceActivity.class));
        assertTrue(DrawerMenu.isVisibleActivity(ShowMapActivity.class));
    }

    private static List<Long> ids(List<MenuEntry> menu) {
        List<Long> ids = new ArrayList<Long>();
        for (MenuEntry entry : menu) {
            ids.add(entry.getId());
        }
        return ids;
    }

    private static List<Long> childIds(MenuEntry entry) {
        List<Long> ids = new ArrayList<Long>();
        for (RowItem child : entry.getChildren()) {
            ids.add(child.getId());
        }
        return ids;
    }
}
