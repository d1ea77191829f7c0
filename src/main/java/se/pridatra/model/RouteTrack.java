package se.pridatra.model;

import java.io.IOException;
import java.util.Vector;

import se.pridatra.core.request.ProtocolWriter;

/**
 * A trip being recorded: the tracked route with its start, end and the counts the trip report
 * sends.
 */
public final class RouteTrack extends RouteTracker {

    public int tripType = 0;

    public int status = 0;

    public String comment = null;

    /** Start and end, as System.currentTimeMillis(). */
    public long startTime, endTime;

    /** Seconds from start to end. */
    public int duration = 0;

    public GeoPoint endPosition;

    /** The route's destination, when the trip followed one. */
    public Place destination = null;

    /** Fixes received moving, and stopped. */
    public int movingCount = 0;

    /** Set when the trip is finished and waits to be sent; the track takes no more points. */
    public boolean syncNeeded = false;

    private final boolean pending;

    public RouteTrack(boolean pending, GpsFix start, int samplingRate) {
        this.pending = pending;
        this.startTime = System.currentTimeMillis();
        this.endTime = startTime;
        this.endPosition = new GeoPoint(start);
    }

    public final boolean isPending() {
        return pending;
    }

    /**
     * Adds the fix to the track and moves the end there.
     */
    public final void updateTrack(GpsFix previousFix, GpsFix fix) {
        update(previousFix, fix);
        endPosition = new GeoPoint(fix);
        endTime = System.currentTimeMillis();
    }

    /**
     * Ends the recording: closes the open segment and fixes the end time and duration.
     */
    public final void markUploaded() {
        closeSegment();
        endTime = System.currentTimeMillis();
        duration = (int) ((endTime - startTime) / 1000L);
        syncNeeded = true;
    }

    public final float getAverageSpeed() {
        return sampleCount == 0 ? 0f : (float) totalSpeed / sampleCount;
    }

    /**
     * Writes the segments: their count, then each one's end type, point count and points as
     * micro-degree latitude and longitude and seconds.
     */
    public final void writeTrack(ProtocolWriter out) throws IOException {
        final Vector segments = getSegments();
        synchronized (this) {
            out.writeShort(segments.size());
            for (int i = 0; i < segments.size(); i++) {
                final PointSegment segment = (PointSegment) segments.elementAt(i);
                out.writeByte(segment.type);
                out.writeShort(segment.size());
                for (int j = 0; j < segment.size(); j++) {
                    final TimedCoordinate p = (TimedCoordinate) segment.elementAt(j);
                    out.writeInt(p.getLatitudeMicro());
                    out.writeInt(p.getLongitudeMicro());
                    out.writeInt((int) (p.getTime() / 1000L));
                }
            }
        }
    }
}
