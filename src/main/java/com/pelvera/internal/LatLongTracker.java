package com.pelvera.internal;

import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.SystemClock;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.pelvera.internal.utilities.DebugLog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Receives location fixes through a PendingIntent aimed at the service, which forwards them to
 * handleIntent once this tracker is registered as a handler.
 */
class LatLongTracker implements IntentHandler {
    private static final String TAG = "LatLongTracker";
    private static final int LATLONG_REQUEST_CODE = 222;
    boolean mConnected = false;
    private Float mSmallestDisplacement = null;
    GoogleApiClient mApiClient;
    PendingIntent mPendingIntent;

    private LatLongTrackerListener mListener;
    private Location mLastLocation;    // most recent location seen
    private Map<LatLongTracker.LatLongTrackerListener, LatLongTracker.RequestDetails> mOneTimeListeners;
    private boolean mIsActivelyTrackingLocation;   // Whether we're actively collecting location data

    public LatLongTracker() {
        Intent nullIntent = new Intent(XoneService.getInstance(), XoneService.getInstance().getClass());

        // FLAG_CANCEL_CURRENT replaces any pending intent left under the same request code, so
        // only the newest tracker's intent delivers updates.
        mPendingIntent = PendingIntent.getService(XoneService.getInstance(), LATLONG_REQUEST_CODE, nullIntent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);

        mOneTimeListeners = new HashMap<>();
        mIsActivelyTrackingLocation = false;
    }

    /**
     * Sets the listener that receives continuous location updates.
     * @param listener listener that will receive location updates
     */
    public void setListener(LatLongTrackerListener listener) {
        mListener = listener;
    }

    /**
     * Ensure that a location update is not sent if it's smaller than this minimum distance (from the last sent
     * location).
     * @param smallestDisplacement Minimum distance from the last sent message for this message to be sent.
     */
    public void setSmallestDisplacement(float smallestDisplacement) {
        mSmallestDisplacement = smallestDisplacement;
    }

    /**
     * Connect to the Google Play Services API in preparation for requesting location updates.
     */
    public void start() {
        start(null);
    }

    public void start(final Runnable onConnectRunnable) {
        DebugLog.i(TAG, "Starting LatLongTracker");

        if (!isGooglePlayServicesAvailable())
            return;

        // The callbacks check mApiClient and the service because stop() may null the client, or
        // the service may be gone, before connection completes.
        mApiClient = new GoogleApiClient.Builder(XoneService.getInstance())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle connectionHint) {
                        if (mApiClient == null) {
                            return;
                        }

                        if (XoneService.getInstance() == null) {
                            return;
                        }

                        // Registration comes before requesting updates so the first delivered
                        // intent already has a handler.
                        mConnected = true;

                        XoneService.getInstance().registerIntentHandler(LatLongTracker.this);
                        LocationRequest locationRequest = getPassiveLocationRequest();
                        // Starts in passive mode; active mode is only entered by
                        // requestLocationUpdate.
                        LocationServices.FusedLocationApi.requestLocationUpdates(mApiClient, locationRequest, mPendingIntent);

                        // Runs only on a successful connection, and again on every reconnection
                        // after a suspension.
                        if (onConnectRunnable != null) {
                            onConnectRunnable.run();
                        }
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {
                        // Clearing mConnected makes handleIntent and requestLocationUpdate ignore
                        // work until onConnected runs again.
                        mConnected = false;

                        if (XoneService.getInstance() == null) {
                            return;
                        }

                        XoneService.getInstance().unregisterIntentHandler(LatLongTracker.this);
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                        DebugLog.e(TAG, "Connection to Google Play services failed with error code " +
                                connectionResult.getErrorCode());
                    }
                })
                .build();

        // Connect to begin sending location updates to the pending intent
        mApiClient.connect();
    }

    /**
     * Disconnect from Google Play Services API and stop continuously receiving location updates.
     */
    public void stop() {
        // Updates are removed before disconnecting because the removal call needs a live client;
        // the flags are reset so a later start() begins unconnected and in passive mode.
        mConnected = false;
        mIsActivelyTrackingLocation = false;
        if (mApiClient != null) {
            // Remove location updates, so that we no longer receive them
            LocationServices.FusedLocationApi.removeLocationUpdates(mApiClient, mPendingIntent);

            mApiClient.disconnect();
            mApiClient = null;
        }
    }

    /**
     * Immediately request a single set of location data, where accuracy is provided in meters.
     * @param locationListener the listener to receive location updates
     * @param desiredAccuracy desired accuracy of the resulting data, in meters (nullable)
     * @param timeoutMilliseconds maximum amount of time to consider the request valid before timing out (nullable)
     */
    public void requestLocationUpdate(LatLongTracker.LatLongTrackerListener locationListener, Float desiredAccuracy, Long timeoutMilliseconds) {
        if (mApiClient == null) {
            DebugLog.d(TAG, "Ignoring location update request after shutdown.");
            return;
        }

        if (!mConnected) {
            DebugLog.e(TAG, "Can't request location update before connecting.");
            return;
        }

        // Switching to active mode happens once, however many one-time listeners are waiting.
        if (!mIsActivelyTrackingLocation) {
            mIsActivelyTrackingLocation = true;
            DebugLog.i(TAG, "Switching to Active Lat Long tracking mode");
            LocationServices.FusedLocationApi.requestLocationUpdates(mApiClient, this.getActiveLocationRequest(), mPendingIntent);
        }

        // Keyed by listener, so a second request from the same listener replaces the first and
        // restarts its timeout.
        mOneTimeListeners.put(locationListener, new LatLongTracker.RequestDetails(desiredAccuracy, timeoutMilliseconds));
    }

    /** 
     * @return last available location according to the Google API, or the most recent location seen before.
     */
    public Location getLastLocation() {
        Location newLocation = null;

        if (mConnected && mApiClient != null) {
            newLocation = LocationServices.FusedLocationApi.getLastLocation(mApiClient);
        }

        if (newLocation != null) {
            // Keeps whichever location is newer by fix time, so an older cached fix never
            // overwrites a newer one.
            if (mLastLocation == null || newLocation.getTime() > mLastLocation.getTime()) {
                mLastLocation = newLocation;
            }
        }

        return mLastLocation;
    }

    /**
     * @return true if Google Play Services can be used for locations
     */
    private boolean isGooglePlayServicesAvailable() {
        // Check for presence of Google Play Services
        int googlePlayServicesStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(XoneService.getInstance());
        if (googlePlayServicesStatus == ConnectionResult.SUCCESS) {
            return true;
        } else if (GooglePlayServicesUtil.isUserRecoverableError(googlePlayServicesStatus)) {
            DebugLog.e(TAG, "Google Play Services reported a recoverable error");
        } else {
            DebugLog.e(TAG, "This device is not supported.");
        }

        // Deny all access to Google Play Services if it's not usable in the current environment.
        return false;
    }

    /**
     * Creates a location request that passively listens for location updates without powering up any antennas. Reports
     * regular location updates according to the settings defined in our ConfigManager.
     */
    final LocationRequest getPassiveLocationRequest() {
        LocationRequest locationRequest = new LocationRequest();

        // Specify how often our app will receive passive location updates
        locationRequest.setFastestInterval(ConfigManager.getInstance().locationRequestIntervalMilliseconds);
        locationRequest.setPriority(LocationRequest.PRIORITY_NO_POWER);

        if (mSmallestDisplacement != null) {
            locationRequest.setSmallestDisplacement(mSmallestDisplacement);
        }

        return locationRequest;
    }

    /**
     * Creates a location request that actively contacts the location providers for regular updates.
     */
    private LocationRequest getActiveLocationRequest() {
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval((long) ConfigManager.getInstance().locationRequestIntervalMilliseconds);
        locationRequest.setFastestInterval(ConfigManager.getInstance().locationRequestFastestIntervalMilliseconds);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        return locationRequest;
    }

    /**
     * Notify listeners of any location updates.
     */
    @Override
    public void handleIntent(Intent data) {
        if (!mConnected || mApiClient == null) {
            // Ignore location updates while shutting down
            return;
        }

        // getExtras() is null for an intent without extras, which would throw here.
        Location newLocation = (Location) data.getExtras().get("com.google.android.location.LOCATION");
        if (newLocation != null) {
            // If we've got a location to report, call the continuous listener. If there are pending requestLocationUpdate()
            // calls, call any listeners with suitable location data
            if (mListener != null) {
                DebugLog.i(TAG, "Updating listener with location: " + newLocation);
                mListener.locationUpdated(newLocation);
            }

            // Removals are collected first because removing from the map during iteration would
            // throw ConcurrentModificationException.
            Set<LatLongTracker.LatLongTrackerListener> listenersToRemove = new HashSet<>();
            for (Map.Entry<LatLongTracker.LatLongTrackerListener, LatLongTracker.RequestDetails> entry :
                    mOneTimeListeners.entrySet()) {

                if (entry.getValue().isAcceptable(newLocation)) {
                    // The location satisfies the requested accuracy
                    entry.getKey().locationUpdated(newLocation);
                    listenersToRemove.add(entry.getKey());
                } else if (entry.getValue().isExpired()) {
                    // If we don't have acceptable location data, and the requestLocationUpdate() timeout has passed,
                    // clear this call
                    DebugLog.i(TAG, "Location request timed out");
                    listenersToRemove.add(entry.getKey());
                }
            }

            // Remove any temporary listeners that received a location update, or timed out
            for (LatLongTracker.LatLongTrackerListener listenerToRemove : listenersToRemove) {
                mOneTimeListeners.remove(listenerToRemove);
            }

            // If there are absolutely no listeners, and we're actively listening to location updates, switch
            // back to the passive (no power) mode
            if (mOneTimeListeners.isEmpty() && mIsActivelyTrackingLocation) {
                mIsActivelyTrackingLocation = false;
                DebugLog.i(TAG, "Switching to Passive Lat Long tracking mode");
                LocationServices.FusedLocationApi.requestLocationUpdates(mApiClient, this.getPassiveLocationRequest(), mPendingIntent);
            }

            if (mLastLocation == null || newLocation.getTime() > mLastLocation.getTime()) {
                mLastLocation = newLocation;
            }
        }
    }

    /**
     * Allows listening for latitude and longitude updates.
     */
    public interface LatLongTrackerListener {
        void locationUpdated(Location location);
    }

    /**
     * Contains details for requestLocationUpdate() calls
     */
    private static class RequestDetails {
        public Float desiredAccuracy = null;
        public Long timeoutMillis = null;
        /**
         * Uses elapsedRealtime so the timeout is unaffected by wall-clock changes and counts time
         * spent in sleep.
         */
        public long startTime = SystemClock.elapsedRealtime();

        public RequestDetails(Float desiredAccuracy, Long timeoutMilliseconds) {
            this.timeoutMillis = timeoutMilliseconds;
            this.desiredAccuracy = desiredAccuracy;
        }

        public boolean isExpired() {
            return timeoutMillis != null && SystemClock.elapsedRealtime() - startTime > timeoutMillis;
        }

        public boolean isAcceptable(Location location) {
            // A null accuracy accepts any fix; otherwise the fix must report accuracy strictly
            // below the target, e.g. 20 m fails a 20 m request.
            return desiredAccuracy == null ||
                    (location.hasAccuracy() && location.getAccuracy() < desiredAccuracy);
        }
    }
}
