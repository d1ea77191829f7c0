// Stands in for Google Play services' LocationRequest: how often and how
// precisely location fixes are wanted. Read by the location stand-in, com.google.android.gms.location.LocationServices.
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
    public static final int PRIORITY_NO_POWER = 105;

    int priority = PRIORITY_BALANCED_POWER_ACCURACY;
    long intervalMillis = 3600000L;
    long fastestIntervalMillis = 600000L;
    float smallestDisplacementMeters = 0f;

    public LocationRequest() {
    }

    /**
     * Sets the wanted interval between fixes.
     */
    public LocationRequest setInterval(long millis) {
        intervalMillis = millis;
        return this;
    }

    /**
     * Sets the shortest interval between fixes that is accepted.
     */
    public LocationRequest setFastestInterval(long millis) {
        fastestIntervalMillis = millis;
        return this;
    }

    /**
     * Sets the priority, one of the PRIORITY_ constants.
     */
    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    /**
     * Sets the smallest distance between fixes, in metres.
     */
    public LocationRequest setSmallestDisplacement(float meters) {
        smallestDisplacementMeters = meters;
        return this;
    }
}
