package com.pelvera.internal;

import java.util.Date;

/**
 * The date sets the entry's age for pruning and must be non-null.
 */
class RadiusCache$Radius {
    public double latitude;
    public double longitude;
    public double radius;
    public Date date;

    @Override
    public String toString() {
        return String.format("Radius %f@[%f, %f] (%ds old)", radius, latitude, longitude, (new Date().getTime() - date.getTime()) / 1000);
    }
}
