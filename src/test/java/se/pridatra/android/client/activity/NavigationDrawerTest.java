package se.pridatra.android.client.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.android.se.pridatra.lp.WisepilotSE.R;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import se.pridatra.android.client.BehindTheCheck;
import se.pridatra.android.client.drawer.ViewHolder;
import se.pridatra.gps.Core;
import se.pridatra.gps.UserSettings;
import se.pridatra.model.Catalog;
import standin.programserver.ProgramServer;

/** The navigation drawer: home opens it on the map screen, and its rows open their screens. */
@RunWith(RobolectricTestRunner.class)
public class NavigationDrawerTest {
    private ProgramServer server;

    @Before
    public void begin() throws Exception {
        server = BehindTheCheck.begin();
        UserSettings.getInstance().hasPublicTransport = UserSettings.getInstance().hasHbrd = true;
        UserSettings.getInstance().hasSafeLane = UserSettings.getInstance().hasTbt = true;
        Catalog.hasInputs = Catalog.hasHandlers = false;
    }

    @After
    public void stop() {
        BehindTheCheck.end(server);
    }

    static ShowMapActivity mapScreen() throws ClassNotFoundException {
        return NewScreensTest.open(shadowOf(SettingsScreensTest.open(MainActivity.class).get()).getNextStartedActivity());
    }

    /** Taps the row with the given id, opening the drawer first, and opens the screen it starts. */
    private static Activity tap(BaseActivity screen, ListView list, long id) throws ClassNotFoundException {
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(screen.drawer.isOpened());
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItemId(i) == id) {
                list.performItemClick(rows.getView(i, null, list), i, id);
                // The drawer slides closed.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
                assertFalse(screen.drawer.isOpened());
                return NewScreensTest.open(shadowOf(screen).getNextStartedActivity());
            }
        }
        throw new AssertionError("no row " + id);
    }

    @Test
    public void homeOpensTheDrawerAndEachRowOpensItsScreenWithTheDrawer() throws Exception {
        ShowMapActivity map = mapScreen();
        assertNotNull(map.drawer);
        assertFalse(map.drawer.isOpened());
        ListView list = map.drawer.findViewById(R.id.menu_list);

        int[] rows = { R.string.BUTTON_FIND_PLACES, R.string.BUTTON_FAVOURITES, R.string.OPTIONS_MENU_NAME,
                R.string.MY_TRIPS, R.string.BUTTON_PUBLIC_TRANSPORT, R.string.HYBRID_SETTINGS_TITLE,
                R.string.MOBILE_SHOP_MY_WISEPILOT, R.string.MOBILE_SHOP_MY_SHOP, R.string.BUTTON_HELP };
        Class<?>[] screens = { FindPlacesActivity.class, FavouritesActivity.class, ReportActivity.class,
                MyTripsActivity.class, PublicTransportFindActivity.class, MyMapsActivity.class,
                MyWisepilotActivity.class, ShopActivity.class, FaqActivity.class };
        List<String> opened = new ArrayList<String>();
        List<String> expected = new ArrayList<String>();
        for (int i = 0; i < rows.length; i++) {
            BaseActivity screen = (BaseActivity) tap(map, list, rows[i]);
            opened.add(screen.getClass().getSimpleName() + (screen.drawer != null));
            expected.add(screens[i].getSimpleName() + true);
        }
        assertEquals(expected, opened);
    }

    /** The sync offers public transport: the drawer then has its row, which opens the search form. */
    @Test
    public void publicTransportRowComesWithTheSync() throws Exception {
        UserSettings.getInstance().hasPublicTransport = false;
        // The sync, as the program starts it once startup has passed the check (StartupTask).
        Core.getInstance().network.reportError();
        for (int i = 0; i < 200 && !UserSettings.getInstance().hasPublicTransport; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        ShowMapActivity map = mapScreen();
        Activity form = tap(map, map.drawer.findViewById(R.id.menu_list), R.string.BUTTON_PUBLIC_TRANSPORT);
        assertEquals(PublicTransportFindActivity.class, form.getClass());
    }

    @Test
    public void settingsChildRowsOpenTheirScreens() throws Exception {
        ShowMapActivity map = mapScreen();
        ListView list = map.drawer.findViewById(R.id.menu_list);
        map.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        ListAdapter rows = list.getAdapter();
        int settings = 0;
        while (rows.getItemId(settings) != R.string.BUTTON_SETTINGS) settings++;
        View row = rows.getView(settings, null, list);
        list.performItemClick(row, settings, R.string.BUTTON_SETTINGS);
        ListView children = ((ViewHolder) row.getTag()).childList;

        List<String> opened = new ArrayList<String>();
        for (int i = 0; i < children.getAdapter().getCount(); i++) {
            long id = children.getAdapter().getItemId(i);
            children.performItemClick(children.getAdapter().getView(i, null, children), i, id);
            Intent started = shadowOf(map).getNextStartedActivity();
            opened.add(started.getComponent() != null ? started.getComponent().getClassName().replaceAll(".*\\.", "") : started.getAction());
        }
        assertEquals("[SettingsGeneralActivity, SettingsSpeedAlertsActivity, SettingsNavigationActivity,"
                + " SettingsMapActivity, android.settings.LOCATION_SOURCE_SETTINGS]", opened.toString());
    }
}
