package com.pelvera.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import standin.pelvera.PelveraServer;

/**
 * The radii inside which the server has already answered for venues: their coverage, their file,
 * and their pruning by count and age, whose settings both hold when given in turn to one config;
 * and an event sent to the kit's server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RadiusCacheTest {
    private ConfigManager mConfig;

    static Location location(double latitude, double longitude) {
        Location location = new Location("test");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    @Before
    public void setUp() {
        // The caches keep their files in the service's directories.
        Robolectric.setupService(XoneService.class);
        mConfig = ConfigManager.getInstance();
    }

    @After
    public void restoreConfig() {
        ConfigManager.InstanceHolder.INSTANCE = mConfig;
    }

    @Test
    public void radiusCoversLocationsWithinItAndIsReadBackFromItsFile() {
        RadiusCache cache = new RadiusCache();
        cache.addRadius(location(59.3293, 18.0686), 500);

        assertTrue(cache.containsLocation(location(59.3320, 18.0686)));   // about 300 m north
        assertFalse(cache.containsLocation(location(59.3393, 18.0686)));  // about 1.1 km north
        assertTrue(new RadiusCache().containsLocation(location(59.3320, 18.0686)));
    }

    @Test
    public void oldestRadiiBeyondTheMaximumAndExpiredRadiiArePruned() throws Exception {
        RadiusCache cache = new RadiusCache();
        ConfigManager.getInstance().setValues(Collections.<String, Object>singletonMap("maxServerRadii", 1));
        cache.addRadius(location(10, 10), 100);
        cache.addRadius(location(20, 20), 100);
        assertFalse(cache.containsLocation(location(10, 10)));
        assertTrue(cache.containsLocation(location(20, 20)));

        ConfigManager.getInstance().setValues(Collections.<String, Object>singletonMap("serverRadiusMaxAge", 0));
        Thread.sleep(5);
        assertFalse(cache.containsLocation(location(20, 20)));
    }

    @Test
    public void settingsGivenInTurnToOneFetchedConfigBothHold() throws Exception {
        ConfigManager config = ConfigManager.getInstance();
        config.setValues(Collections.<String, Object>singletonMap("maxServerRadii", 1));
        config.setValues(Collections.<String, Object>singletonMap("serverRadiusMaxAge", 0));
        assertEquals(1, ConfigManager.getInstance().maxServerRadii);
        assertEquals(0, ConfigManager.getInstance().serverRadiusMaxAge);
    }

    @Test
    public void anEventSentAtOnceAfterASendWithNothingQueuedReachesTheServer() throws Exception {
        TrackedEventsManager events = TrackedEventsManager.getInstance();
        PelveraServer server = PelveraServer.start(0);
        try {
            ConfigManager.getInstance().setValues(Collections.<String, Object>singletonMap("beaconServiceBaseUrl", server.getBaseUrl()));
            events.fetchItemsToSend();
            events.sendItems(); // nothing queued
            new TrackedEvent("test").record(true);
            assertEquals("the send took the event", 0, events.fetchItemsToSend().length());
            long end = System.currentTimeMillis() + 10000;
            while (ShadowLog.getLogsForTag("TrackedItemManager").stream().noneMatch(log -> log.msg.equals("Events sent"))) {
                assertTrue("the server answered", System.currentTimeMillis() < end);
                Thread.sleep(20);
            }
        } finally {
            server.stop();
        }
    }
}
