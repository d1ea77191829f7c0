// Stands in for Google Play services' Geofence: a circular region with a
// request id, built by GeofenceBuilder.
package com.google.android.gms.location;

public final class Geofence {
    private final String mRequestId;
    final int transitionTypes;
    final double latitude;
    final double longitude;
    final float radiusMeters;
    final long expirationDurationMillis;

    Geofence(String requestId, int transitionTypes, double latitude, double longitude, float radiusMeters, long expirationDurationMillis) {
        mRequestId = requestId;
        this.transitionTypes = transitionTypes;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radiusMeters = radiusMeters;
        this.expirationDurationMillis = expirationDurationMillis;
    }

    /**
     * @return the request id
     */
    public String getRequestId() {
        return mRequestId;
    }
}
