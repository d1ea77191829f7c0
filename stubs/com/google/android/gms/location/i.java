// Stands in for Google Play services' LocationServices (obfuscated name i): a is the location API
// handed to GoogleApiClient.Builder.addApi, b the fused location provider. The provider hands on
// Android's own LocationManager fixes: each fix for a request is sent through the request's
// PendingIntent with the location under "com.google.android.location.LOCATION", as the services
// do.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public final class i {
    public static final Object a = new Object();
    public static final FusedLocationProvider b = new FusedLocationProvider();

    private i() {
    }

    public static final class FusedLocationProvider {
        static final String KEY_LOCATION = "com.google.android.location.LOCATION";

        private final Map<PendingIntent, LocationListener> mListeners = new HashMap<PendingIntent, LocationListener>();

        FusedLocationProvider() {
        }

        /**
         * Requests fixes for the PendingIntent, replacing its earlier request.
         */
        public synchronized void a(GoogleApiClient client, LocationRequest request, final PendingIntent intent) {
            final Context context = client.getContext();
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            remove(intent, context);

            String provider = providerFor(manager, request.priority);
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
            mListeners.put(intent, listener);
            manager.requestLocationUpdates(provider, minTime, request.smallestDisplacementMeters, listener, Looper.getMainLooper());
        }

        /**
         * Removes the request of the PendingIntent.
         */
        public void a(GoogleApiClient client, PendingIntent intent) {
            remove(intent, client.getContext());
        }

        private synchronized void remove(PendingIntent intent, Context context) {
            LocationListener listener = mListeners.remove(intent);
            if (listener != null) {
                ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(listener);
            }
        }

        /**
         * @return the newest last known fix of the device's providers, or null
         */
        public Location a(GoogleApiClient client) {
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

        private static String providerFor(LocationManager manager, int priority) {
            String provider;
            if (priority == LocationRequest.PRIORITY_NO_POWER) {
                provider = LocationManager.PASSIVE_PROVIDER;
            } else if (priority == LocationRequest.PRIORITY_HIGH_ACCURACY) {
                provider = LocationManager.GPS_PROVIDER;
            } else {
                provider = LocationManager.NETWORK_PROVIDER;
            }
            return manager.getAllProviders().contains(provider) ? provider : LocationManager.PASSIVE_PROVIDER;
        }
    }
}
