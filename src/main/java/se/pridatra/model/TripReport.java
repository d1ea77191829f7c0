package se.pridatra.model;

import se.pridatra.core.request.CountingDataInputStream;
import se.pridatra.palette.api.AppServices;
import se.pridatra.palette.api.CacheItem;

/**
 * A trip report as the server keeps it: its id, type, start and comment, and with the details
 * the driven track's extent.
 */
public final class TripReport {

    /** The trip's id. */
    public int routeType;

    /** The trip type. */
    public int transport;

    public String description;

    public CacheItem startTime;

    public GeoPoint startPoint;

    /** Extent of the driven track; set when the details were read. */
    public BoundingBox pointList;

    /** The driven track, one segment, and its last point; set when the details were read. */
    public RouteSegment[] segments;

    public GeoPoint destination;

    /**
     * Reads id, type, start in seconds, comment and start point; unless summaryOnly, then a point
     * count and the track as micro-degree deltas from the start point.
     */
    public TripReport(CountingDataInputStream in, boolean summaryOnly) {
        routeType = in.readInt();
        transport = in.readInt();
        startTime = AppServices.frames.frameAt(in.readInt() * 1000L);
        description = in.readShortString();
        int lat = in.readInt();
        int lon = in.readInt();
        startPoint = new GeoPoint(lat, lon);
        if (!summaryOnly) {
            pointList = new BoundingBox();
            pointList.extend(startPoint);
            final int count = in.readShort();
            final GeoPoint[] track = new GeoPoint[count + 1];
            track[0] = startPoint;
            for (int i = 0; i < count; i++) {
                lat += in.readVarInt();
                lon += in.readVarInt();
                track[i + 1] = new GeoPoint(lat, lon);
                pointList.extend(track[i + 1]);
            }
            segments = new RouteSegment[] { new RouteSegment(track) };
            destination = track[count];
        }
    }
}
