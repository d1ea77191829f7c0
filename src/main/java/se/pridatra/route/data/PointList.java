/*
 * Wraps a point array, storing the caller's array reference directly.
 */
package se.pridatra.route.data;

public final class PointList
{
    private Point[] points;

    public PointList(Point[] points)
    {
        this.points = points;
    }
}
