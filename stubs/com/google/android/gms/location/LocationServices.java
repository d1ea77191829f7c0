// Stands in for Google Play services' LocationServices: API is the location API
// handed to GoogleApiClient.Builder.addApi, FusedLocationApi the fused location provider. The provider hands on
// Android's own LocationManager fixes: each fix for a request is sent through the request's
// PendingIntent with the location under "com.google.android.location.LOCATION", as the services
// do. A high accuracy request takes GPS fixes, a balanced one network and GPS fixes (whichever the
// device has), a no-power one the passive provider's.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class LocationServices {
    public static final Object API = new Object();
    public static final FusedLocationProvider FusedLocationApi = new FusedLocationProvider();

    private LocationServices() {
    }

    public static final class FusedLocationProvider {
        static final String KEY_LOCATION = "com.google.android.location.LOCATION";

        /** Each request's listeners, one for each provider it takes fixes from. */
        private final Map<PendingIntent, List<LocationListener>> mListeners = new HashMap<PendingIntent, List<LocationListener>>();

        FusedLocationProvider() {
        }

        /**
         * Requests fixes for the PendingIntent, replacing its earlier request.
         */
        public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final PendingIntent intent) {
            final Context context = client.getContext();
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            remove(intent, context);

            List<LocationListener> listeners = new ArrayList<LocationListener>();
            for (String provider : providersFor(manager, request.priority)) {
                // A passive request takes other applications' fixes as often as it accepts them.
                long minTime = LocationManager.PASSIVE_PROVIDER.equals(provider) ? request.fastestIntervalMillis : request.intervalMillis;
                LocationListener listener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        Intent fix = new Intent();
                        fix.putExtra(KEY_LOCATION, location);
                        try {
                            intent.send(context, 0, fix);
                        } catch (PendingIntent.CanceledException e) {
                            remove(intent, context);
                        }
                    }
                };
                listeners.add(listener);
                manager.requestLocationUpdates(provider, minTime, request.smallestDisplacementMeters, listener, Looper.getMainLooper());
            }
            mListeners.put(intent, listeners);
        }

        /**
         * Removes the request of the PendingIntent.
         */
        public void removeLocationUpdates(GoogleApiClient client, PendingIntent intent) {
            remove(intent, client.getContext());
        }

        private synchronized void remove(PendingIntent intent, Context context) {
            List<LocationListener> listeners = mListeners.remove(intent);
            for (int n = 0; listeners != null && n < listeners.size(); n++) {
                ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(listeners.get(n));
            }
        }

        /**
         * @return the newest last known fix of the device's providers, or null
         */
        public Location getLastLocation(GoogleApiClient client) {
            LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
            Location newest = null;
            for (String provider : manager.getAllProviders()) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
            return newest;
        }

        /** The providers of the request's priority that the device has, else the passive one. */
        private static List<String> providersFor(LocationManager manager, int priority) {
            List<String> providers = new ArrayList<String>();
            if (priority == LocationRequest.PRIORITY_HIGH_ACCURACY) {
                providers.add(LocationManager.GPS_PROVIDER);
            } else if (priority != LocationRequest.PRIORITY_NO_POWER) {
                providers.add(LocationManager.NETWORK_PROVIDER);
                providers.add(LocationManager.GPS_PROVIDER);
            }
            providers.retainAll(manager.getAllProviders());
            if (providers.isEmpty()) {
                providers.add(LocationManager.PASSIVE_PROVIDER);
            }
            return providers;
        }
    }
}
