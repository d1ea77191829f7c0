package se.pridatra.android.client.opengl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.android.se.pridatra.lp.WisepilotSE.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import se.pridatra.android.client.BehindTheCheck;
import se.pridatra.android.client.activity.BaseActivity;
import se.pridatra.android.client.activity.SettingsActivity;
import se.pridatra.android.client.activity.SettingsMapActivity;
import se.pridatra.android.client.activity.SettingsScreensTest;
import se.pridatra.android.client.activity.ShowMapActivity;
import se.pridatra.android.client.location.LocationHandler;
import se.pridatra.android.client.opengl.config.GL2Renderer;
import se.pridatra.core.request.ResponseListener;
import se.pridatra.core.request.ServerRequest;
import se.pridatra.gps.Core;
import se.pridatra.gps.UserSettings;
import se.pridatra.model.MapCache;
import standin.Http;
import standin.programserver.ProgramServer;

/** The map screen asks the program's server for the tiles around the position the GPS gives and keeps them. */
@RunWith(RobolectricTestRunner.class)
public class MapTilesTest {
    private ProgramServer server;

    @Before
    public void begin() throws Exception {
        // A phone's storage is mounted; Robolectric's starts out removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = BehindTheCheck.begin();
    }

    @After
    public void end() {
        stopTracker();
        BehindTheCheck.end(server);
    }

    /** Stops the location tracker and takes it off the LocationManager, or its worker goes on posting no-fix positions to the core. */
    static void stopTracker() {
        if (BaseActivity.tracker != null) {
            BaseActivity.tracker.stopGpsThread();
            locations().removeUpdates(BaseActivity.tracker);
            BaseActivity.tracker = null;
        }
    }

    /** The tiles around the fed position are asked for and kept; then a fix an ocean away brings the tiles around it. */
    @Test
    public void mapAsksForTheTilesAroundEachFedPositionAndKeepsThem() throws Exception {
        NavigationGLEngine map = openMap();
        Set<String> wanted = new HashSet<String>();
        Map<String, String> asked = tilesAt(map, 57.7089, 11.9746, wanted);
        assertEquals(5770890, Integer.parseInt(asked.get("la")), 2);
        assertEquals(1197460, Integer.parseInt(asked.get("lo")), 2);
        assertTrue(wanted.size() >= 4);
        assertEquals(wanted, map.tileCache.keySet());
        // Further frames there: a cycle that finds no new tiles asks for none.
        for (int i = 0; i < 3; i++) {
            map.updateFrame(0.6f);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Set<String> across = new HashSet<String>();
        asked = tilesAt(map, 40.7128, -74.006, across);
        assertEquals(-7400600, Integer.parseInt(asked.get("lo")), 2);
        assertTrue(map.tileCache.keySet().containsAll(across));
    }

    /**
     * The tiles the map drew are kept on the storage until their type's new version or Settings →
     * Map clears them.
     */
    @Test
    public void drawnTilesAreKeptUntilMapSettingsClearThem() throws Exception {
        // The settings the sync and the cache change, and the tile cache, which the program makes
        // once and an earlier test made on its own storage (or on none): this test makes it anew
        // on its storage, as the program's start does, and gives the one before back.
        Map<Field, Object> settings = SettingsScreensTest.settingsNow();
        Field instance = MapCache.class.getDeclaredField("instance");
        Field maxSize = MapCache.class.getDeclaredField("maxSize");
        Field writing = MapCache.class.getDeclaredField("persistScheduled");
        Constructor<MapCache> make = MapCache.class.getDeclaredConstructor();
        AccessibleObject.setAccessible(new AccessibleObject[] { instance, maxSize, writing, make }, true);
        Object cache = instance.get(null);
        long max = maxSize.getLong(null);
        instance.set(null, make.newInstance());
        File kept = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "tileCache");
        try {
            // The favourites' sync of the program's start brings the map types' versions.
            Core.getInstance().network.reportError();
            waitForRequests();
            drawAndKeep(57.7089, 11.9746, writing);
            assertTrue(kept.list().length > 0);
            // A new version of the type drops its kept tiles; the map keeps those it draws next.
            UserSettings.getInstance().setRegionTable(new int[][] { { 0, 2, -1 }, { 1, 1, -1 } });
            for (int i = 0; i < 200 && kept.list().length > 0; i++) {
                Thread.sleep(50);
            }
            assertEquals(0, kept.list().length);
            drawAndKeep(40.7128, -74.006, writing);
            assertTrue(kept.list().length > 0);

            SettingsActivity menu = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            ListView rows = menu.findViewById(R.id.settingsMenuListView);
            // The Map row, the one before the last (GPS).
            rows.performItemClick(null, rows.getAdapter().getCount() - 2, 0);
            SettingsMapActivity screen = Robolectric.buildActivity(SettingsMapActivity.class,
                    shadowOf(menu).getNextStartedActivity()).setup().get();
            View clear = screen.findViewById(R.id.settings_clear_map_cache);
            assertEquals("Clear map cache (0.1 MB)",
                    ((TextView) clear.findViewById(R.id.mapCacheButtonText)).getText().toString());
            clear.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            for (int i = 0; i < 200 && clear.getVisibility() == View.VISIBLE; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(View.GONE, clear.getVisibility());
            assertEquals(0, kept.list().length);
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            instance.set(null, cache);
            maxSize.setLong(null, max);
            SettingsScreensTest.restore(settings);
        }
    }

    /**
     * A clear asked for while the kept tiles' names are not listed (at start, or while a trim
     * lists them anew) still runs and tells the screen it is done.
     */
    @Test
    public void clearBeforeTheTileNamesAreListedStillReportsBack() throws Exception {
        Field names = MapCache.class.getDeclaredField("storedTiles");
        names.setAccessible(true);
        MapCache cache = MapCache.getInstance();
        Object listed = names.get(cache);
        final CountDownLatch told = new CountDownLatch(1);
        names.set(cache, null);
        try {
            // A level no tile has, so no kept tile or count changes.
            MapCache.clearMatching(new ResponseListener() {
                @Override
                public void onRequestError(ServerRequest request, int requestType, byte errorCode, Object data) {
                }

                @Override
                public void onResultReceived(ServerRequest request, int requestType, Object data) {
                    told.countDown();
                }
            }, "-9_.*");
            assertTrue(told.await(10, TimeUnit.SECONDS));
        } finally {
            if (names.get(cache) == null) {
                names.set(cache, listed);
            }
        }
    }

    /** Draws the map's tiles at a place and waits until the cache has written them. */
    private void drawAndKeep(double latitude, double longitude, Field writing) throws Exception {
        tilesAt(openMap(), latitude, longitude, new HashSet<String>());
        waitForRequests();
        for (int i = 0; i < 200 && (boolean) writing.get(null); i++) {
            Thread.sleep(50);
        }
    }

    /** Waits for the requests that are out to be answered. */
    static void waitForRequests() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof ServerRequest) {
                thread.join(10000);
            }
        }
    }

    /** The map screen, as the launcher's startup leaves it, with its surface's size. */
    static NavigationGLEngine openMap() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The program's start (StartupTask) makes the location tracker before the map shows; the
        // one it replaces stops.
        stopTracker();
        BaseActivity.tracker = new LocationHandler(locations());
        NavigationGLEngine map = Robolectric.buildActivity(ShowMapActivity.class).setup().get().navigationEngine;
        // What the renderer's GL thread does, short of drawing: the surface's size, then frames.
        GL2Renderer gl = new GL2Renderer(false);
        gl.setEngine(map);
        gl.onSurfaceChanged(null, 480, 800);
        return map;
    }

    static LocationManager locations() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Feeds fixes at lat, lon and runs frames until the tiles of the last tiles request made for
     * that latitude (put into wanted) are all kept; that request's form.
     */
    private Map<String, String> tilesAt(NavigationGLEngine map, double lat, double lon, Set<String> wanted) throws Exception {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(5f);
        Map<String, String> asked = null;
        for (int i = 0; i < 100 && (wanted.isEmpty() || !map.tileCache.keySet().containsAll(wanted)); i++) {
            fix.setTime(System.currentTimeMillis());
            shadowOf(locations()).simulateLocation(fix);
            map.updateFrame(0.6f);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            for (String request : server.getRequests()) {
                Map<String, String> form = request.startsWith("Map?cmd=tiles3&") && request.contains("&mt=")
                        ? Http.parseForm(request.substring(request.indexOf('?') + 1)) : null;
                if (form != null && Math.abs(Integer.parseInt(form.get("la")) - lat * 1e5) < 1000) {
                    asked = form;
                    wanted.clear();
                    for (String tile : asked.get("mt").split("_")) {
                        wanted.add(tile.replace(',', '.') + "." + Integer.parseInt(asked.get("z")) / 100f);
                    }
                }
            }
        }
        assertTrue(server.getRequests().toString(), asked != null);
        return asked;
    }
}
