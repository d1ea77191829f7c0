/*
 * A GeoPoint that also carries the time of the reading; RouteTracker buffers and segments these.
 */
package se.pridatra.model;

/**
 * Holds location and time information.
 */
public final class TimedCoordinate extends GeoPoint {

    private long time = 0;

    public TimedCoordinate(float latitude, float longitude, long time) {
        super(latitude, longitude);
        this.time = time;
    }

    public final long getTime() {
        return this.time;
    }

    @Override
    public final String toString() {
        // Prints the values as a constructor-style expression.
        return "new TimestampPosistion(" + this.latitude + "," + this.longitude + "," + this.time + ")";
    }
}
