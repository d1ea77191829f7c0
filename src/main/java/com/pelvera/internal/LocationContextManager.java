/*
 * Turns beacon sightings and location updates into entered and exited location contexts, reported
 * through LocationContextManagerCallbacks. start() wires a BeaconTracker and a LatLongTracker to
 * enteredBeacon/exitedBeacon and updateLocation, and stop() tears them down on the service thread.
 * A beacon entry resolves a RegionInfo and a LocationContextImpl through VenueCache, then fetches
 * web content before the context is reported. Region state (mCurrentRegionInfo), the reported
 * context (mCurrentLocationContext) and a pending debounced exit (mExitFuture) are shared by these
 * paths. Location updates refresh the venue and radius caches, either from the local caches or by
 * a server request, and preload nearby content.
 */
package com.pelvera.internal;

import android.annotation.TargetApi;
import android.location.Location;
import android.os.Build;
import android.util.LruCache;

import com.pelvera.internal.utilities.DebugLog;
import com.pelvera.internal.utilities.Json;
import com.pelvera.internal.utilities.SerializationException;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    class LocationContextManager {

        private static final String TAG = "LocationContextManager";

        LatLongTracker mLatLongTracker;
        BeaconTracker mBeaconTracker;
        /**
         * Region the device is currently treated as inside; set by the region() callback in
         * enteredBeacon and cleared only by didExitInternal or stop().
         */
        RegionInfo mCurrentRegionInfo;
        /**
         * Context last passed to didEnter; it is always cleared before didExit is called, so
         * callbacks never see the exited context as current.
         */
        LocationContextImpl mCurrentLocationContext;
        /**
         * Pending delayed exit scheduled by didExitInternal; a new region() callback cancels it,
         * so leaving and re-entering within the debounce window reports nothing.
         */
        ScheduledFuture<?> mExitFuture;
        LocationContextManagerCallbacks mCallbacks;
        /**
         * Bounded by maxCachedContexts as read once when this manager is constructed; later config
         * changes do not resize it.
         */
        private LruCache<String, LocationContextImpl> mCachedLocationContexts = new LruCache<String, LocationContextImpl>(ConfigManager.getInstance().maxCachedContexts);

        public interface LocationContextManagerCallbacks {
            void didEnter(LocationContextImpl locationContext);

            void didExit(LocationContextImpl locationContext);
        }

        /**
         * Restarts tracking only when the default proximity UUID changes, since the beacon scan
         * filter is built from it. start() is delayed by 1000 ms so that the reset queued by
         * stop() runs first; run after start(), that reset would stop and null the newly created
         * trackers.
         */
        ConfigManager.ConfigListener mConfigListener = new ConfigManager.ConfigListener() {
            @Override
            public void onChange(ConfigManager oldConfig, ConfigManager newConfig) {
                if (!oldConfig.defaultProximityUuid.equals(newConfig.defaultProximityUuid)) {
                    stop();
                    XoneService.runOnServiceThread(new Runnable() {
                        @Override
                        public void run() {
                            start();
                        }
                    }, 1000L, TimeUnit.MILLISECONDS);
                }
            }
        };

        /**
         * Resets region and context state, then starts beacon tracking for the configured UUID;
         * UUID.fromString throws if the configured string is not a valid UUID. The listener is
         * registered last, and stop() removes it.
         */
        public void start() {
            DebugLog.i(TAG, "Starting LocationContextManager");
            mCurrentRegionInfo = null;
            mCurrentLocationContext = null;
            mBeaconTracker = new BeaconTracker(XoneService.getInstance(), new BeaconTracker.Listener() {
                @Override
                public void enteredBeacon(Beacon b, BeaconTelemetry beaconTelemetry) {
                    LocationContextManager.this.enteredBeacon(b, beaconTelemetry);
                }

                @Override
                public void exitedBeacon(Beacon b, BeaconTelemetry beaconTelemetry) {
                    LocationContextManager.this.exitedBeacon(b, beaconTelemetry);
                }
            });
            mBeaconTracker.start(UUID.fromString(ConfigManager.getInstance().defaultProximityUuid));
            mLatLongTracker = new LatLongTracker();
            mLatLongTracker.setListener(new LatLongTracker.LatLongTrackerListener() {
                @Override
                public void locationUpdated(Location location) {
                    LocationContextManager.this.updateLocation(location);
                }
            });
            mLatLongTracker.setSmallestDisplacement(ConfigManager.getInstance().minLocationUpdateDisplacement);
            // Once the tracker has started, a single update with a no-op listener is requested so
            // getLastLocation() has a value for enteredBeacon, the proximity check and
            // recordEvent.
            mLatLongTracker.start(new Runnable() {
                @Override
                public void run() {
                    // Request a single location update so the tracker has a recent location
                    mLatLongTracker.requestLocationUpdate(new LatLongTracker.LatLongTrackerListener() {
                        @Override
                        public void locationUpdated(Location location) {
                            // NOOP
                        }
                    }, null, null);
                }
            });

            ConfigManager.getInstance().addListener(mConfigListener);
        }

        /**
         * The beacon tracker is stopped at once; the rest of the teardown runs on the service
         * thread. That includes cancelling any pending exit and stopping location tracking. The
         * current region is dropped without an exitedBeaconRegion event, and only didExit is
         * reported.
         */
        public void stop() {
            if (mBeaconTracker != null) {
                mBeaconTracker.stop();
            }
            XoneService.runOnServiceThread(new Runnable() {
                @Override
                public void run() {
                    ConfigManager.getInstance().removeListener(mConfigListener);
                    mBeaconTracker = null;
                    if (mExitFuture != null) {
                        mExitFuture.cancel(false);
                        mExitFuture = null;
                    }
                    if (mLatLongTracker != null) {
                        mLatLongTracker.stop();
                        mLatLongTracker = null;
                    }
                    LocationContextImpl currentContextCopy = mCurrentLocationContext;
                    mCurrentLocationContext = null;
                    mCurrentRegionInfo = null;

                    // State is reset before the exit is reported
                    if (currentContextCopy != null && mCallbacks != null) {
                        mCallbacks.didExit(currentContextCopy);
                    }
                }
            });
        }

        public void setCallbacks(LocationContextManagerCallbacks callbacks) {
            mCallbacks = callbacks;
        }

        public LocationContextImpl getCurrentLocationContext() {
            return mCurrentLocationContext;
        }

        /**
         * Returns null when the key was never cached or has been evicted.
         */
        public LocationContextImpl getCachedLocationContext(String cacheKey) {
            return mCachedLocationContexts.get(cacheKey);
        }

        /**
         * Keyed by the context identifier, so caching a context with an existing identifier
         * replaces the earlier entry.
         */
        public void cacheLocationContext(LocationContextImpl lc) {
            mCachedLocationContexts.put(lc.getIdentifier(), lc);
        }

        /**
         * Handles responses to venue requests for one location. On success it refreshes VenueCache
         * and stores the returned distance threshold as a radius around that location, so later
         * updateLocation calls inside it are served from cache. It then preloads content for the
         * nearby venues. A response that cannot be deserialized is only logged.
         */
        static class VenueCallback implements Mothership.MothershipCallbacks {
            private Location mLocation;

            public VenueCallback(Location location) {
                mLocation = location;
            }

            @Override
            public void onRequestComplete(JSONObject response) {
                try {
                    VenueResponse venue = Json.deserialize(VenueResponse.class, response);

                    VenueCache.getInstance().update(venue);
                    if (venue.distanceThreshold != null) {
                        RadiusCache.getInstance().addRadius(mLocation, venue.distanceThreshold);
                    }

                    VenueCache.NearbyVenues nv = VenueCache.getInstance().getNearby(mLocation);
                    LocationContextManager.sendUpdates(nv);

                } catch (SerializationException e) {
                    DebugLog.e(TAG, "Error deserializing venue response", e);
                }
            }

            @Override
            public void onRequestFailure(Exception ex) {
                DebugLog.e(TAG, "Could not make web request to look up venues", ex);
            }
        }

        /**
         * Resolves the beacon through VenueCache using the last known location, then handles
         * region bookkeeping and content loading in the callbacks below.
         */
        final void enteredBeacon(Beacon beacon, final BeaconTelemetry telemetry) {
            VenueCache.getInstance().load(beacon, mLatLongTracker.getLastLocation(), new VenueCache.Callback() {
                @Override
                public void region(RegionInfo regionInfo) {
                    if (mExitFuture != null) {
                        mExitFuture.cancel(false);
                        mExitFuture = null;
                    }
                    // A different region replaces the current one at once, without debounce and
                    // with null telemetry, because the device is now known to be elsewhere.
                    if (mCurrentRegionInfo != null && !mCurrentRegionInfo.equals(regionInfo)) {
                        // If the new regionInfo is not the same regionInfo we were already in,
                        // complete the exit that we were waiting for.
                        didExitInternal(mCurrentRegionInfo, null, false);
                    }
                    // Entering the same region again leaves state untouched and records no second
                    // enteredBeaconRegion event.
                    if (mCurrentRegionInfo == null) {
                        // If we do not have a current regionInfo, store the new one and
                        // record an enteredBeaconRegion event.
                        DebugLog.i(TAG, "Entering region " + regionInfo);
                        mCurrentRegionInfo = regionInfo;
                        recordEvent("enteredBeaconRegion", regionInfo, telemetry);
                    }
                }

                @Override
                public void loaded(final LocationContextImpl impl) {
                    if (impl != null) {
                        // When the region has a proximity condition that the last known location
                        // fails, the context is not reported even though the region was entered.
                        if (mCurrentRegionInfo != null && mCurrentRegionInfo.proximityCondition != null
                                && !mCurrentRegionInfo.proximityCondition.isSatisfiedByLocation(mLatLongTracker.getLastLocation())) {
                            DebugLog.w(TAG, "Not reporting enter to app beacause of failed proximity condition");
                        } else {
                            DebugLog.i(TAG, "Loaded context: " + impl);
                            WebContentLoader.getInstance().load(impl.getContentUrl(), new WebContentLoader.Callback() {
                                @Override
                                public void loaded(String html, Map<String, String> urlParams) {
                                    // Only non-empty HTML leads to an enter; on a null or empty
                                    // body, or a fetch error, the context is never reported for
                                    // this sighting.
                                    if (html != null && !html.isEmpty()) {
                                        // The content is set on a copy, so the cached impl is not
                                        // modified.
                                        LocationContextImpl contextWithContent = impl.copyWithoutContent();
                                        contextWithContent.setHtml(html);
                                        contextWithContent.setContentOptions(urlParams);
                                        enterContext(contextWithContent);
                                    }
                                }

                                @Override
                                public void error(Exception ex) {
                                    DebugLog.e(TAG, "Error fetching web content: ", ex);
                                }
                            });
                        }
                    }
                }

                @Override
                public void error(Exception ex) {
                    DebugLog.e(TAG, "Error loading venue from cache", ex);
                }
            });
        }

        /**
         * Entering a different context replaces the current one without a didExit for the previous
         * context; only an equal context is suppressed.
         */
        final void enterContext(LocationContextImpl context) {
            if (mCurrentLocationContext != null && mCurrentLocationContext.equals(context)) {
                // If we are already in this context, do nothing
                DebugLog.i(TAG, "Received new regionInfo for same context, not bubbling any enter/exit events");

            } else {

                // Bubble up the new context entered
                mCurrentLocationContext = context;
                if (mCallbacks != null) {
                    mCallbacks.didEnter(context);
                }
            }
        }

        /**
         * Only the beacon of the current region starts an exit; other beacons are ignored, and the
         * exit goes through the debounce path.
         */
        final void exitedBeacon(Beacon beacon, BeaconTelemetry telemetry) {
            if (mCurrentRegionInfo != null
                    && mCurrentRegionInfo.beaconRegion != null
                    && mCurrentRegionInfo.beaconRegion.equals(beacon)) {
                didExitInternal(mCurrentRegionInfo, telemetry, true);
            }
        }

        /**
         * Compares by reference: a delayed exit whose region was replaced or cleared meanwhile
         * reaches the first branch and is only logged. Example: with a 5000 ms delay, the first
         * call schedules itself 5000 ms later with useDebounceDelay false; if no region() callback
         * cancels it, the second call takes the final branch. A delay of zero or less exits
         * immediately.
         */
        final void didExitInternal(final RegionInfo info, final BeaconTelemetry telemetry, boolean useDebounceDelay) {
            if (info != mCurrentRegionInfo) {
                DebugLog.e(TAG, "Received Exit for different regionInfo than the current one, there likely is a problem");
            } else if (useDebounceDelay && ConfigManager.getInstance().exitVenueDebounceDelayMilliseconds > 0) {
                DebugLog.i(TAG, "Delaying exit for " + info);
                mExitFuture = XoneService.runOnServiceThread(new Runnable() {
                    @Override
                    public void run() {
                        didExitInternal(info, telemetry, false);
                    }
                }, ConfigManager.getInstance().exitVenueDebounceDelayMilliseconds,
                        TimeUnit.MILLISECONDS);
            } else {
                DebugLog.i(TAG, "Exiting region " + info);

                // The immediate branch can be reached while a delayed exit is still pending, for
                // example from enteredBeacon, so that exit is cancelled here.
                if (mExitFuture != null) {
                    mExitFuture.cancel(false);
                }
                mExitFuture = null;
                // Record the exitedBeaconRegion event
                recordEvent("exitedBeaconRegion", mCurrentRegionInfo, telemetry);

                // The event is recorded before the region is cleared because recordEvent reads its
                // identifier and beacon fields.
                LocationContextImpl currentContextCopy = mCurrentLocationContext;
                mCurrentLocationContext = null;
                mCurrentRegionInfo = null;

                // Bubble up exit events
                if (currentContextCopy != null && mCallbacks != null) {
                    mCallbacks.didExit(currentContextCopy);
                }
            }
        }

        /**
         * Any RuntimeException while building or recording the event, such as a region without
         * beaconRegion, is recorded as a TrackedError, so enter and exit handling continues.
         */
        final void recordEvent(String eventName, RegionInfo regionInfo, BeaconTelemetry telemetry) {
            try {
                TrackedEvent event = new TrackedEvent(eventName);
                event.addParam("id", regionInfo.identifier);
                event.addParam("uuid", regionInfo.beaconRegion.proximityUUID);
                event.addParam("major", regionInfo.beaconRegion.major);
                event.addParam("minor", regionInfo.beaconRegion.minor);
                event.addParam("location", mLatLongTracker.getLastLocation());
                if (telemetry != null) {
                    if (telemetry.batteryLevel != null) {
                        event.addParam("batteryLevel", telemetry.batteryLevel);
                    }

                    if (telemetry.temperature != null) {
                        event.addParam("temperature", telemetry.temperature);
                    }
                }
                event.record();
            } catch (RuntimeException e) {
                new TrackedError(e).record();
            }
        }

        /**
         * Inside a radius already returned by the server, cached venues are used and only beacons
         * that the cache marks stale are looked up again via lookupBeacons. Outside every known
         * radius, a full nearbyVenues request is sent. Both go through VenueCallback for the same
         * location.
         */
        final void updateLocation(Location location) {
            if (RadiusCache.getInstance().containsLocation(location)) {
                DebugLog.i(TAG, "Location " + location + " inside of server radii; serving updates from cache");
                VenueCache.NearbyVenues nv = VenueCache.getInstance().getNearby(location);
                sendUpdates(nv);
                List<Beacon> staleBeacons = nv.getStaleBeacons();
                if (!staleBeacons.isEmpty()) {
                    Map<String, String> params = new HashMap<String, String>();
                    try {
                        params.put("beacons", Json.serialize(staleBeacons).toString());
                    } catch (SerializationException ex) {
                        // A serialization failure of the stale beacon list is rethrown unchecked,
                        // so no lookupBeacons request is sent.
                        throw new RuntimeException(ex);
                    }
                    params.put("location", Json.serializeLocation(location).toString());
                    Mothership.getInstance().sendRequest("lookupBeacons", params, new VenueCallback(location));
                }
            } else {
                DebugLog.i(TAG, "Location " + location + " outside of server radii; sending nearbyVenues request");
                Map<String, String> params = new HashMap<String, String>();
                params.put("location", Json.serializeLocation(location).toString());
                Mothership.getInstance().sendRequest("nearbyVenues", params, new VenueCallback(location));
            }
        }

        /**
         * Preloads content for at most maxListingPreload of the closest contexts; the null
         * callback means results only fill the loader's side effects and are not reported.
         */
        static void sendUpdates(VenueCache.NearbyVenues nv) {
            DebugLog.i(TAG, "Nearby venues: " + nv.toString());
            for (LocationContextImpl context : nv.getClosestContexts(ConfigManager.getInstance().maxListingPreload)) {
                DebugLog.i(TAG, "loading url: " + context.getContentUrl());
                WebContentLoader.getInstance().load(context.getContentUrl(), null);
            }
        }
    }
