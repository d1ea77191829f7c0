package se.pridatra.android.client.opengl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.android.se.pridatra.lp.WisepilotSE.R;
import org.robolectric.RobolectricTestRunner;

import se.pridatra.android.client.BehindTheCheck;
import se.pridatra.android.client.activity.BaseActivity;
import se.pridatra.android.client.opengl.objects.MapObject;
import se.pridatra.android.client.opengl.objects.Spatial;
import se.pridatra.android.client.opengl.render.Matrix2;
import se.pridatra.core.request.FavouritesManager;
import se.pridatra.model.GeoPoint;
import se.pridatra.model.Place;
import standin.programserver.ProgramServer;

/** A tap on the map screen lists in its popup the favourites and the position marker under it. */
@RunWith(RobolectricTestRunner.class)
public class MapTapTest {
    private ProgramServer server;
    private NavigationGLEngine map;
    private Place harbour, here;

    @Before
    public void openTheMap() throws Exception {
        server = BehindTheCheck.begin();
        harbour = new Place((byte) 4, "Riga harbour", null, new GeoPoint(56.95f, 24.11f));
        FavouritesManager.getStore().addActive(harbour);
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

        tap(map.myPositionMarker);
        here = (Place) map.popupAdapter.getItem(0);
        assertEquals(9, here.category);
        assertFalse(FavouritesManager.getStore().containsPosition(here.position));
        // Its icon offers the save.
        map.popupAdapter.getView(0, null, map.mapPopup).findViewById(R.id.listIconWrapper).performClick();
        assertTrue(FavouritesManager.getStore().containsPosition(here.position));
    }

    private Spatial marker(Place place) {
        for (Spatial favourite : map.favouritesNode.getChildren()) {
            if (((MapObject) favourite).getData() == place) {
                return favourite;
            }
        }
        return null;
    }

    /**
     * What MapGestureListener.onSingleTapUp does for a tap on the marker, with the popup closed:
     * the popup turns on and the engine searches along the tap's ray, here straight down through
     * the marker (unprojecting a touch needs the camera that GL drawing leaves, which these
     * machines lack); then a frame.
     */
    private void tap(Spatial marker) throws InterruptedException {
        map.mapPopup.setVisibility(View.GONE);
        map.popupEnabled = true;
        Matrix2 at = marker.getWorldTranslation();
        map.searchArea(new Matrix2(at.x, at.y + 1f, at.z), new Matrix2(at.x, at.y - 1f, at.z));
        frame();
    }

    private void frame() throws InterruptedException {
        map.updateFrame(0.6f);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(20);
    }
}
