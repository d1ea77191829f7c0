// Stands in for Google Play services' Geofence.Builder (obfuscated name f): builds a Geofence.
package com.google.android.gms.location;

public final class f {
    private String mRequestId;
    private int mTransitionTypes;
    private double mLatitude;
    private double mLongitude;
    private float mRadiusMeters;
    private long mExpirationDurationMillis;

    public f() {
    }

    /**
     * Sets the request id.
     */
    public f a(String requestId) {
        mRequestId = requestId;
        return this;
    }

    /**
     * Sets the transition types.
     */
    public f a(int transitionTypes) {
        mTransitionTypes = transitionTypes;
        return this;
    }

    /**
     * Sets the circular region.
     */
    public f a(double latitude, double longitude, float radiusMeters) {
        mLatitude = latitude;
        mLongitude = longitude;
        mRadiusMeters = radiusMeters;
        return this;
    }

    /**
     * Sets the expiration duration; a negative one never expires.
     */
    public f a(long expirationDurationMillis) {
        mExpirationDurationMillis = expirationDurationMillis;
        return this;
    }

    /**
     * Builds the geofence.
     */
    public Geofence a() {
        return new Geofence(mRequestId, mTransitionTypes, mLatitude, mLongitude, mRadiusMeters, mExpirationDurationMillis);
    }
}
