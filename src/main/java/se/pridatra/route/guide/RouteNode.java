package se.pridatra.route.guide;

import se.pridatra.model.GeoPoint;

/**
 * One point of a decoded route.
 */
public class RouteNode extends GeoPoint
{
    /** The junction this point belongs to: its own number for a junction, the next one otherwise. */
    public int junctionIndex;

    /** Distance along the route from its first point, in metres. */
    public float distance = 0f;

    public RouteNode(int lat, int lon, int junctionIndex)
    {
        super(lat, lon);
        this.junctionIndex = junctionIndex;
    }

    public void reset()
    {
        distance = 0f;
    }
}
