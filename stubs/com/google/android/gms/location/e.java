// Stands in for Google Play services' Geofence (obfuscated name e): a circular region with a
// request id, built by f.
package com.google.android.gms.location;

public final class e {
    private final String mRequestId;
    final int transitionTypes;
    final double latitude;
    final double longitude;
    final float radiusMeters;
    final long expirationDurationMillis;

    e(String requestId, int transitionTypes, double latitude, double longitude, float radiusMeters, long expirationDurationMillis) {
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
    public String f() {
        return mRequestId;
    }
}
