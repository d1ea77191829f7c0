package se.pridatra.android.client.opengl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import se.pridatra.android.client.BehindTheCheck;
import se.pridatra.android.client.activity.BaseActivity;
import se.pridatra.android.client.activity.MyMapsTest;
import se.pridatra.android.client.activity.ShowMapActivity;
import se.pridatra.android.client.location.LocationHandler;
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
        if (BaseActivity.tracker != null) {
            BaseActivity.tracker.stopGpsThread();
            BaseActivity.tracker = null;
        }
        BehindTheCheck.end(server);
    }

    @Test
    public void mapAsksForTheTilesAroundTheFedPositionAndKeepsThem() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The program's start (StartupTask) makes the location tracker before the map shows.
        BaseActivity.tracker = new LocationHandler(locations);
        NavigationGLEngine map = Robolectric.buildActivity(ShowMapActivity.class).setup().get().navigationEngine;
        // What the renderer's GL thread does, short of drawing: the surface's size, then frames.
        map.setViewSize(480, 800);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(57.7089);
        fix.setLongitude(11.9746);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());

        Map<String, String> asked = null;
        Set<String> wanted = new HashSet<String>();
        for (int i = 0; i < 100 && (wanted.isEmpty() || !map.tileCache.keySet().equals(wanted)); i++) {
            shadowOf(locations).simulateLocation(fix);
            map.updateFrame(0.6f);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            for (String request : server.getRequests()) {
                if (request.startsWith("Map?cmd=tiles3&") && request.contains("&mt=")) {
                    asked = Http.parseForm(request.substring(request.indexOf('?') + 1));
                    wanted.clear();
                    for (String tile : asked.get("mt").split("_")) {
                        wanted.add(tile.replace(',', '.') + "." + Integer.parseInt(asked.get("z")) / 100f);
                    }
                }
            }
        }
        assertTrue(server.getRequests().toString(), asked != null);
        assertEquals(5770890, Integer.parseInt(asked.get("la")), 2);
        assertEquals(1197460, Integer.parseInt(asked.get("lo")), 2);
        assertTrue(wanted.size() >= 4);
        assertEquals(wanted, map.tileCache.keySet());
    }
}
