package se.pridatra.model;

/**
 * A stretch of a driven trip's track, its points in driving order.
 */
public final class RouteSegment {

    public final GeoPoint[] points;

    public RouteSegment(GeoPoint[] points) {
        this.points = points;
    }
}
