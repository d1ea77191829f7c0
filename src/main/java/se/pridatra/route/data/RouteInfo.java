/*
 * Plain record of a route's texts, totals, points, destinations, crossings and junctions.
 */
package se.pridatra.route.data;

public final class RouteInfo
{
    public String title, subtitle, code;
    public int distance, duration, stopCount;
    public PointList pointList;
    public Destination[] destinations;
    public Crossing[] crossings;
    public Junction[] junctions;
}
