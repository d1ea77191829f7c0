/*
 * Tests whether a location falls inside a circle around latitude and longitude. The radius is
 * compared with Location.distanceTo, so it is in meters.
 */
package com.pelvera.internal;

import android.location.Location;

import com.pelvera.internal.utilities.Name;

public class ProximityCondition {
    @Name("lat")
    public Double latitude;
    @Name("long")
    public Double longitude;
    public Double radius;

    public boolean isSatisfiedByLocation(Location currentLocation) {
        // A condition missing any of the three values places no limit and passes even for a null
        // location.
        if (latitude == null || longitude == null || radius == null) {
            // No location specified
            return true;
        } else if (currentLocation != null) {
            Location targetLocation = new Location("noProvider");
            targetLocation.setLatitude(latitude);
            targetLocation.setLongitude(longitude);
            // The test is strictly less than, so with radius 100 a point exactly 100 m away fails.
            return currentLocation.distanceTo(targetLocation) < radius;
        } else {
            return false;
        }
    }
}
