package se.pridatra.android.client.gps;

import se.pridatra.palette.api.AppServices;
import se.pridatra.palette.api.FastMath;
import se.pridatra.model.BoundingBox;
import se.pridatra.model.GeoPoint;
import se.pridatra.map.cache.element.TileContent;
import se.pridatra.map.cache.element.RoadElement;
import se.pridatra.route.guide.Route;
import se.pridatra.route.guide.RouteNode;

/**
 * Helper functions for the geometry of the route.
 */
public final class RouteGeometry {

    /**
     * Find a segment of the route that overlaps with the tile
     *
     * @param tile the tile to check against
     * @param route the route to search
     * @return first and last point index of the segment, or -1, -1
     */
    public static int[] findSegment(TileContent tile, Route route) {
        // Returns {first, last} point indexes around the tile. Both are -1 for routes of fewer
        // than two points, or when no part of the route reaches the tile.
        int segment[] = null;
        int points = route.getPointCount();
        BoundingBox bbox = tile.bounds;

        // Find out if part of route is leading to or through the tile
        if (points > 1) {
            int first = -1;
            int last = -1;

            // If we have a series of points, loop through all of them
            // and see if we can find an overlap with the route
            RouteNode lastRouteNode = route.getPoint(0);
            RouteNode routeNode;
            boolean in = bbox.contains(lastRouteNode);

            // A start point inside the tile opens the segment at index 0.
            if (in) {
                first = 0;
                last = 1;
            }
            for (int rn = 1; rn < points; rn++) {
                routeNode = route.getPoint(rn);
                if (bbox.contains(routeNode)) {
                    // Marks one point past the inside point. Any overshoot is clamped to points -
                    // 1 after the loop.
                    last = rn + 1;
                    in = true;
                } else {
                    if (in) {
                        in = false;
                    } else {
                        // No intersection
                        // check for left miss, right miss, above miss and below miss
                        boolean miss = (routeNode.latitude < bbox.minLongitude &&
                                lastRouteNode.latitude < bbox.minLongitude)
                                || (routeNode.latitude > bbox.maxLongitude &&
                                lastRouteNode.latitude > bbox.maxLongitude)
                                || (routeNode.longitude < bbox.minLatitude &&
                                lastRouteNode.longitude < bbox.minLatitude)
                                || (routeNode.longitude > bbox.maxLatitude &&
                                lastRouteNode.longitude > bbox.maxLatitude);

                        // Unless both ends fall on the same outer side of the box, the step is
                        // kept as a possible crossing.
                        if (!miss) {
                            // Probably a small segment crossing the tile,
                            // register it so it is not cut
                            in = true;
                            last = rn;
                        }
                    }
                }
                if (in && first == -1) {
                    // The segment starts at the point before the first step found to overlap.
                    first = rn - 1;
                }
                lastRouteNode = routeNode;
            }

            // Adjust the segment line limit to remove over shoot
            if (last >= points) {
                // Clamps to the last valid index, so last never exceeds points - 1.
                last = points - 1;
            }
            segment = new int[]{first, last};
        } else {
            segment = new int[]{-1, -1};
        }
        return segment;
    }

    /**
     * This returns a polygon representation of the route image that is going
     * to be rendered. The polygon has widening where the angle of the route is
     * bent out of line.
     *
     * @param points the route points
     * @param lineStart index of the first point
     * @param lineStop index of the last point
     * @param width the requested width
     * @return the polygon as latitude, longitude pairs
     */
    public static float[] buildPolygon(GeoPoint points[], int lineStart, int lineStop, final float width) {
        GeoPoint sourcePoint;
        GeoPoint destinationPoint;

        FastMath fastMath = AppServices.fastMath;

        // The polygon edges lie 1.8e-05 degrees to each side of the route
        float cosLatitude = fastMath.cosine(points[lineStart].latitude);
        // The longitude offset is divided by the cosine of the latitude, so the sideways offset
        // matches the 1.8e-05 degree latitude offset in distance.
        float ll = 1.8e-05F / cosLatitude;

        sourcePoint = points[lineStart];
        destinationPoint = points[lineStart + 1];
        float lastBearing, leftSin, leftCos, latitude, longitude;

        latitude = sourcePoint.latitude;
        longitude = sourcePoint.longitude;
        lastBearing = sourcePoint.bearingTo(destinationPoint);

        leftSin = (float) (1.8e-05F * Math.sin(Math.toRadians(lastBearing - 90f)));
        leftCos = (float) (ll * Math.cos(Math.toRadians(lastBearing - 90f)));

        // Holds two floats, latitude and longitude, per polygon vertex. Its size must match the
        // vertices written below.
        float angles[] = new float[RoadElement.arraySize(lineStart, lineStop) * 2];
        int a = 0;

        // Start cap: a point 0.7 half-widths behind the first point, then its left and right
        // offsets.
        angles[a++] = latitude - 1.8e-05F * fastMath.sine(lastBearing) * 0.7f;
        angles[a++] = longitude - fastMath.cosineDegrees(lastBearing) * ll * 0.7f;
        angles[a++] = latitude + leftSin;
        angles[a++] = longitude + leftCos;
        angles[a++] = latitude - leftSin;
        angles[a++] = longitude - leftCos;
        for (int f = lineStart + 1; f < lineStop; f++) {
            sourcePoint = points[f];
            destinationPoint = points[f + 1];

            latitude = sourcePoint.latitude;
            longitude = sourcePoint.longitude;
            float bearing = sourcePoint.bearingTo(destinationPoint);

            float avg = RoadElement.averageBearing(lastBearing, bearing);
            float delta = RoadElement.angleDelta(lastBearing, bearing);
            float offset;
            // For turns sharper than 100 degrees, the width is not increased, since dividing by
            // the cosine of half the turn would grow without bound near 180 degrees.
            if (delta < -100f || delta > 100f) {
                avg = 90f + lastBearing;
                offset = 1.8e-05F;
            } else {
                // Widen the polygon at the bend
                offset = 1.8e-05F / fastMath.cosineDegrees(delta / 2f);
            }
            leftSin = fastMath.sine(avg - 180f) * offset;
            leftCos = fastMath.cosineDegrees(avg - 180f) * offset / cosLatitude;

            angles[a++] = latitude + leftSin;
            angles[a++] = longitude + leftCos;
            angles[a++] = latitude - leftSin;
            angles[a++] = longitude - leftCos;

            lastBearing = bearing;
        }

        // destinationPoint is the last point of the range, at index lineStop.
        latitude = destinationPoint.latitude;
        longitude = destinationPoint.longitude;

        leftSin = 1.8e-05F * fastMath.sine(90f + lastBearing);
        leftCos = fastMath.cosineDegrees(90f + lastBearing) * ll;

        angles[a++] = latitude - leftSin;
        angles[a++] = longitude - leftCos;
        angles[a++] = leftSin + latitude;
        angles[a++] = longitude + leftCos;

        // End cap: a point 0.7 half-widths beyond the last point.
        angles[a++] = latitude + 1.8e-05F * fastMath.sine(lastBearing) * 0.7f;
        angles[a++] = longitude + fastMath.cosineDegrees(lastBearing) * ll * 0.7f;

        return angles;
    }
}
