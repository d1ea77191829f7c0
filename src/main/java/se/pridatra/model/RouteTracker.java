/*
 * Builds a recorded route from GPS fixes. update puts each fix into a buffer of recent points. A
 * stretch closes when a point strays too far from the straight line between the buffer's start and
 * the new fix, or when the buffer fills: its straight-line length goes into the distance counter,
 * and its end point goes to appendPoint, which groups points into PointSegment objects.
 * closeSegment ends the open stretch the same way, and getDistance adds the open stretch to the
 * counter.
 */
package se.pridatra.model;

import java.util.Vector;

import se.pridatra.palette.api.AppServices;

/**
 * Store the Route Tracker state and GPS readings.
 */
public class RouteTracker {

    public float maxSpeed = 0;

    public float lastSpeed = 0;

    public int minSpeed = 0;

    public int stopCount = 0;

    public int startX = 0;

    public int startY = 0;

    public int totalSpeed = 0;

    public int sampleCount = 0;

    /**
     * Accumulated distance of closed segments, scaled by 100.
     */
    private long distance = 0;

    /**
     * Recorded path segments.
     */
    private Vector segments = new Vector();

    /**
     * Buffer for segment in progress, "under construction".
     */
    private TimedCoordinate[] points = new TimedCoordinate[100];

    /**
     * Number of points in the segment buffer.
     */
    private int pointCount = 0;

    /**
     * Current paused state.
     */
    protected boolean paused = false;

    /**
     * Type 0 with an open segment relabels that segment 0 and appends the point. Type 3 with an
     * open segment only appends. Any other type, or an empty list, labels the previous segment
     * with the type, starts a new PointSegment and puts the point in it.
     */
    public final void appendPoint(TimedCoordinate p, byte type) {
        synchronized (this) {
            PointSegment current = null;

            if (this.segments.size() > 0) {
                current = (PointSegment) this.segments.elementAt(this.segments.size() - 1);
            }

            if (type == 0 && current != null) {
                current.type = type;
            } else if (type == 3 && current != null) {
                /**
                 * Ignore this.
                 */
            } else {
                if (current != null) {
                    current.type = type;
                }
                current = new PointSegment();
                this.segments.addElement(current);
            }
            current.addElement(p);
        }
    }

    /**
     * Adds a GPS fix to the tracked route.
     */
    public final void update(GpsFix previousFix, GpsFix fix) {
        try {
            float speed = fix.speed;
            this.maxSpeed = Math.max(speed, this.maxSpeed);
            totalSpeed += (int) speed;
            sampleCount++;

            // Only fixes younger than 100 change the path; older ones still count toward the speed
            // figures above.
            if (fix.age < 100) {
                // Get first position
                if (this.startX == 0 && this.startY == 0) {
                    // A non-zero startX or startY marks tracking as started; both hold the first
                    // fix's micro values.
                    this.startX = fix.getLatitudeMicro();
                    this.startY = fix.getLongitudeMicro();

                    points[0] = new TimedCoordinate(fix.latitude, fix.longitude, fix.time);

                    pointCount = 1;

                    appendPoint(
                            new TimedCoordinate(fix.latitude, fix.longitude, fix.time),
                            (byte) 3);
                    // Was paused, re-initialize if paused earlier
                } else if (this.paused) {
                    // After a pause the buffer restarts at this fix, and type 2 opens a new
                    // segment, so the gap is not joined to the earlier path.
                    this.paused = false;

                    points[0] = new TimedCoordinate(fix.latitude, fix.longitude, fix.time);

                    pointCount = 1;

                    appendPoint(
                            new TimedCoordinate(fix.latitude, fix.longitude, fix.time),
                            (byte) 2);

                } else {
                    boolean flush = false;

                    float previousSpeed = this.lastSpeed;

                    //If speed got too high or low track regardless of distance
                    flush = previousSpeed * 1.5 < speed || previousSpeed * 0.5 > speed;

                    // For a previous speed of 10, speeds above 15 or below 5 force the check.
                    // Otherwise the fix must lie more than 5, by distanceTo, from the last
                    // buffered point.
                    if (flush
                            || (this.pointCount > 0
                            && (points[this.pointCount - 1].distanceTo(fix) > 5))) {
                        TimedCoordinate startPoint = this.points[0];
                        for (int i = 1; i < this.pointCount; i++) {
                            TimedCoordinate current = this.points[i];
                            // distance from the buffered point to the line from the start point to the fix
                            float positionToSegmentDistance = current.distanceToSegment(startPoint, fix);

                            // The buffer also closes when it holds 100 points, since there is no
                            // room past index 99. Resetting pointCount to 1 ends this loop after
                            // the first close.
                            if (positionToSegmentDistance > 15
                                    || this.pointCount == 100) { //Track long routes as sequences
                                TimedCoordinate endPoint = this.points[this.pointCount - 1];
                                //Add segment distance to odometer
                                this.distance += AppServices.fastMath.toIntRounded(startPoint.distanceTo(endPoint)
                                        * 100);

                                // Here the stretch ends at the last buffered point, and a new
                                // segment starts at the current fix, which also becomes the
                                // buffer's start.
                                if (previousFix != null
                                        && (previousFix.status == 1 || previousFix.age > 100)) {
                                    //If previous fix was invalid or stale, restart at the current point
                                    appendPoint(endPoint, (byte) 3);
                                    appendPoint(
                                            new TimedCoordinate(fix.latitude, fix.longitude, fix.time),
                                            (byte) 2);
                                    this.points[0] = new TimedCoordinate(fix.latitude, fix.longitude, fix.time);

                                } else {
                                    appendPoint(endPoint, (byte) 3);
                                    this.points[0] = new TimedCoordinate(endPoint.latitude, endPoint.longitude, endPoint.getTime());
                                }
                                // Shift start point
                                this.pointCount = 1;
                            }
                        }

                        // The fix is added after any close, so it lands at index 1 of a restarted
                        // buffer.
                        this.points[this.pointCount] = new TimedCoordinate(fix.latitude, fix.longitude, fix.time);
                        this.pointCount++;
                    }
                }
            }
            this.lastSpeed = speed;
        } catch (Exception e) {
            // On any exception the fix is dropped after logging, and lastSpeed is left unchanged.
            AppServices.logger.logError("add pos", e);
        }
    }

    public final float getDistance() {
        // A closed stretch of 123.456 is stored as 12346 and reported here as 123.46.
        float dm = this.distance / 100.0f;
        if (pointCount > 1) {
            dm += points[0].distanceTo(points[this.pointCount - 1]);
        }
        return dm;
    }

    public final void closeSegment() {
        // Close any current segment
        if (this.pointCount > 0) {
            TimedCoordinate startPoint = this.points[0];
            TimedCoordinate endPoint = this.points[this.pointCount - 1];
            // Emptying the buffer stops getDistance from adding an open stretch; type 0 then
            // appends the end point to the current segment.
            this.pointCount = 0;
            this.distance += (long) AppServices.fastMath.toIntRounded(startPoint.distanceTo(endPoint) * 100);
            appendPoint(endPoint, (byte) 0);
        }
    }

    public final Vector getSegments() {
        return this.segments;
    }
}
