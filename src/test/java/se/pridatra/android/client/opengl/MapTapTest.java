package se.pridatra.android.client.opengl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.android.se.pridatra.lp.WisepilotSE.R;
import org.robolectric.RobolectricTestRunner;

import se.pridatra.android.client.BehindTheCheck;
import se.pridatra.android.client.activity.BaseActivity;
import se.pridatra.android.client.opengl.config.ObjectVisitor;
import se.pridatra.android.client.opengl.objects.MapObject;
import se.pridatra.android.client.opengl.objects.MapObjectBase;
import se.pridatra.android.client.opengl.objects.Spatial;
import se.pridatra.android.client.opengl.render.Vector3;
import se.pridatra.core.request.FavouritesManager;
import se.pridatra.gps.UserSettings;
import se.pridatra.model.GeoPoint;
import se.pridatra.model.Place;
import se.pridatra.tiles.TileData;
import se.pridatra.tiles.TrafficMessage;
import standin.Http;
import standin.programserver.ProgramServer;

/** A tap on the map screen lists in its popup the favourites, the position marker and the traffic messages under it. */
@RunWith(RobolectricTestRunner.class)
public class MapTapTest {
    private ProgramServer server;
    private NavigationGLEngine map;
    private Place harbour, here;
    private final UserSettings settings = UserSettings.getInstance();
    /** The map's kept scale and centre (homeZ, homeX, homeY) before the test zooms in. */
    private int[] home;

    @Before
    public void openTheMap() throws Exception {
        server = BehindTheCheck.begin();
        harbour = new Place((byte) 4, "Riga harbour", null, new GeoPoint(56.95f, 24.11f));
        // A change that an earlier test left in the favourites is synced first: a sync sent before
        // the favourite is added would, once answered, replace the favourites without it. The
        // favourite's own sync is answered before the map opens, so that its markers are drawn
        // once, from the server's copy.
        syncFavourites();
        FavouritesManager.getStore().addActive(harbour);
        syncFavourites();
        map = MapTilesTest.openMap();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(57.7089);
        fix.setLongitude(11.9746);
        fix.setAccuracy(5f);
        // Frames until the favourite's marker is on the map, and one to place it.
        for (int i = 0; i < 50 && marker(harbour) == null; i++) {
            fix.setTime(System.currentTimeMillis());
            shadowOf(MapTilesTest.locations()).simulateLocation(fix);
            frame();
        }
        frame();
    }

    @After
    public void end() throws Exception {
        BaseActivity.tracker.stopGpsThread();
        BaseActivity.tracker = null;
        BehindTheCheck.end(server);
        if (home != null) {
            settings.homeZ = home[0];
            settings.homeX = home[1];
            settings.homeY = home[2];
        }
        // No favourite of this test is left for the tests after.
        for (Place place : new Place[] { harbour, here }) {
            for (Place stored; place != null && (stored = FavouritesManager.getStore().findEquivalent(place)) != null;) {
                FavouritesManager.getStore().removeActive(stored);
            }
        }
    }

    @Test
    public void aTapOnAFavouriteListsItAndOneOnThePositionOffersToSaveIt() throws Exception {
        tap(marker(harbour));
        assertEquals(View.VISIBLE, map.mapPopup.getVisibility());
        assertEquals(harbour, map.popupAdapter.getItem(0));

        // A tap with the popup open closes it; the next one opens it.
        tap(map.myPositionMarker);
        assertEquals(View.GONE, map.mapPopup.getVisibility());
        tap(map.myPositionMarker);
        here = (Place) map.popupAdapter.getItem(0);
        assertEquals(9, here.category);
        assertFalse(FavouritesManager.getStore().containsPosition(here.position));
        // Its icon offers the save.
        map.popupAdapter.getView(0, null, map.mapPopup).findViewById(R.id.listIconWrapper).performClick();
        assertTrue(FavouritesManager.getStore().containsPosition(here.position));

        // The map's first traffic request asks for the area around its view, twice the view's width.
        String traffic = null;
        for (String request : server.getRequests()) {
            traffic = traffic == null && request.startsWith("Traffic?type=traffic10&") ? request : traffic;
        }
        Map<String, String> box = Http.parseForm(traffic.substring(traffic.indexOf('?') + 1));
        float wide = (Integer.parseInt(box.get("malo")) - Integer.parseInt(box.get("milo"))) / 1e5f;
        assertEquals(2 * map.screenWidth / map.pixelScale, wide, 0.5f);

        // Zoomed in past 40.96 pixels a degree, where traffic is drawn, a minute after its first
        // traffic request (its limit), the map asks again; the answer becomes its traffic layer,
        // and a tap on traffic.json's accident (4711) at the map's centre lists it.
        home = new int[] { settings.homeZ, settings.homeX, settings.homeY };
        map.lastTrafficRequestTime -= TileData.ONE_MINUTE_MS;
        map.nextPowerOfTwo(81.92f);
        for (int i = 0; i < 50 && map.trafficIncidentsNode.getChildCount() == 0; i++) {
            frame();
        }
        // The popup is still open from the position's tap: the first tap closes it.
        tap(map.screenWidth / 2, map.screenHeight / 2);
        tap(map.screenWidth / 2, map.screenHeight / 2);
        boolean listed = false;
        for (int i = 0; i < map.popupAdapter.getCount(); i++) {
            listed |= map.popupAdapter.getItem(i) instanceof TrafficMessage
                    && ((TrafficMessage) map.popupAdapter.getItem(i)).messageId == 4711;
        }
        assertTrue(listed);
    }

    /** Sends the favourites' changes to the server and waits for its answer. */
    private static void syncFavourites() throws InterruptedException {
        FavouritesManager.getStore();
        MapTilesTest.waitForRequests();
    }

    private Spatial marker(Place place) {
        for (Spatial favourite : map.favouritesNode.getChildren()) {
            if (place.equals(((MapObject) favourite).getData())) {
                return favourite;
            }
        }
        return null;
    }

    /** A finger down and up on the marker's pixel of the map's view; then a frame. */
    private void tap(Spatial marker) throws InterruptedException {
        Vector3 at = map.project(marker.getWorldTranslation(), null);
        tap(at.x, map.screenHeight - at.y);
    }

    /** A finger down and up on this pixel of the map's view; then a frame. */
    private void tap(float x, float y) throws InterruptedException {
        View view = ((Activity) GLEngine.context).findViewById(R.id.navigation_view);
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Past the double tap's time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        frame();
    }

    /** The engine's frame as the renderer runs it (its camera's matrices kept), drawing nothing: no GPU here. */
    private void frame() throws InterruptedException {
        map.draw(new ObjectVisitor() {
            public void drawObject(MapObjectBase obj) {
            }

            public GLEngine getEngine() {
                return map;
            }

            public void setEngine(GLEngine engine) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(20);
    }
}
