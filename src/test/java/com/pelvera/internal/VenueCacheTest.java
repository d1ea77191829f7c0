package com.pelvera.internal;

import static com.pelvera.internal.RadiusCacheTest.location;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelvera.internal.utilities.Json;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The venue cache filled from a lookup answer as the server sends it: a seen beacon's region and
 * venue, the region's proximity condition, suppressed beacons, the cache's file, and the nearby
 * venues.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VenueCacheTest {
    private static final String UUID = "d08c7ee8-0340-4ff1-86f4-0a33feebb76c";
    private static final String ANSWER = "{\"distanceThreshold\": 1000, \"venues\": ["
            + "{\"id\": \"cafe\", \"description\": {\"name\": \"Corner Cafe\", \"lat\": 59.3300, \"long\": 18.0600,"
            + " \"listingUrl\": \"http://localhost/listing/cafe\"},"
            + " \"regions\": [{\"id\": \"cafe-door\", \"beacon\": {\"proximityUUID\": \"" + UUID + "\", \"major\": 1, \"minor\": 2},"
            + " \"proximityCondition\": {\"lat\": 59.3300, \"long\": 18.0600, \"radius\": 50}}]},"
            + "{\"id\": \"shop\", \"description\": {\"name\": \"Far Shop\", \"lat\": 59.3400, \"long\": 18.0600}},"
            + "{\"id\": \"kiosk\", \"description\": {\"name\": \"Kiosk without coordinates\"}}],"
            + " \"suppress\": [{\"proximityUUID\": \"" + UUID + "\", \"major\": 9, \"minor\": 9}]}";

    private VenueCache mCache;

    /** Records what a load reports. */
    static class Recorder implements VenueCache.Callback {
        RegionInfo region;
        LocationContextImpl loaded;
        Exception error;

        @Override
        public void region(RegionInfo region) {
            this.region = region;
        }

        @Override
        public void loaded(LocationContextImpl context) {
            loaded = context;
        }

        @Override
        public void error(Exception e) {
            error = e;
        }
    }

    @Before
    public void setUp() throws Exception {
        Robolectric.setupService(XoneService.class);
        mCache = new VenueCache();
        mCache.update(Json.deserialize(VenueResponse.class, new JSONObject(ANSWER)));
    }

    @Test
    public void seenBeaconLoadsItsRegionAndVenueFromTheCacheAndItsFiles() {
        Recorder recorder = new Recorder();
        mCache.load(new Beacon(UUID.toUpperCase(), 1, 2), null, recorder);
        assertNull(recorder.error);
        assertEquals("cafe-door", recorder.region.identifier);
        assertEquals("Corner Cafe", recorder.loaded.getLocationName());
        assertEquals("http://localhost/listing/cafe", recorder.loaded.getContentUrl());

        // a new cache (the next start of the service) reads both back from its files
        Recorder afterRestart = new Recorder();
        new VenueCache().load(new Beacon(UUID, 1, 2), null, afterRestart);
        assertNull(afterRestart.error);
        assertEquals("cafe-door", afterRestart.region.identifier);
        assertEquals("Corner Cafe", afterRestart.loaded.getLocationName());
    }

    @Test
    public void regionProximityConditionNeedsALocationStrictlyWithinItsRadius() {
        Recorder recorder = new Recorder();
        mCache.load(new Beacon(UUID, 1, 2), null, recorder);
        ProximityCondition condition = recorder.region.proximityCondition;

        assertTrue(condition.isSatisfiedByLocation(location(59.3302, 18.0600)));   // about 22 m
        assertFalse(condition.isSatisfiedByLocation(location(59.3306, 18.0600)));  // about 67 m
        assertFalse(condition.isSatisfiedByLocation(null));
        assertTrue(new ProximityCondition().isSatisfiedByLocation(null));
    }

    @Test
    public void suppressedBeaconReportsNothingAndAsksNoServer() {
        Recorder recorder = new Recorder();
        mCache.load(new Beacon(UUID, 9, 9), null, recorder);
        assertNull(recorder.region);
        assertNull(recorder.loaded);
        assertNull(recorder.error);
    }

    @Test
    public void explicitNullsInTheAnswerAreReadAsMissingValues() throws Exception {
        VenueResponse answer = Json.deserialize(VenueResponse.class, new JSONObject("{\"distanceThreshold\": null,"
                + " \"venues\": [{\"id\": \"kiosk\", \"description\": {\"name\": \"Kiosk\", \"lat\": null, \"long\": null,"
                + " \"listingUrl\": null, \"yextLocationId\": null}}]}"));
        assertNull(answer.distanceThreshold);
        assertEquals("Kiosk", answer.venues.get(0).description.name);
        assertNull(answer.venues.get(0).description.latitude);
        assertNull(answer.venues.get(0).description.listingUrl);
        assertNull(answer.venues.get(0).description.yextLocationId);
    }

    @Test
    public void nearbyVenuesWithCoordinatesComeClosestFirst() {
        List<String> names = new ArrayList<String>();
        for (LocationContextImpl context : mCache.getNearby(location(59.3390, 18.0600)).getClosestContexts(5)) {
            names.add(context.getLocationName());
        }
        assertEquals(2, names.size());
        assertEquals("Far Shop", names.get(0));
        assertEquals("Corner Cafe", names.get(1));
        assertEquals(1, mCache.getNearby(location(59.3390, 18.0600)).getClosestContexts(1).size());
    }
}
