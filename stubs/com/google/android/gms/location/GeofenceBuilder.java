// Stands in for Google Play services' Geofence.Builder: builds a Geofence.
package com.google.android.gms.location;

public final class GeofenceBuilder {
    private String mRequestId;
    private int mTransitionTypes;
    private double mLatitude;
    private double mLongitude;
    private float mRadiusMeters;
    private long mExpirationDurationMillis;

    public GeofenceBuilder() {
    }

    /**
     * Sets the request id.
     */
    public GeofenceBuilder setRequestId(String requestId) {
        mRequestId = requestId;
        return this;
    }

    /**
     * Sets the transition types.
     */
    public GeofenceBuilder setTransitionTypes(int transitionTypes) {
        mTransitionTypes = transitionTypes;
        return this;
    }

    /**
     * Sets the circular region.
     */
    public GeofenceBuilder setCircularRegion(double latitude, double longitude, float radiusMeters) {
        mLatitude = latitude;
        mLongitude = longitude;
        mRadiusMeters = radiusMeters;
        return this;
    }

    /**
     * Sets the expiration duration; a negative one never expires.
     */
    public GeofenceBuilder setExpirationDuration(long expirationDurationMillis) {
        mExpirationDurationMillis = expirationDurationMillis;
        return this;
    }

    /**
     * Builds the geofence.
     */
    public Geofence build() {
        return new Geofence(mRequestId, mTransitionTypes, mLatitude, mLongitude, mRadiusMeters, mExpirationDurationMillis);
    }
}
