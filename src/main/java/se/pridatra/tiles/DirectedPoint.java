/*
 * Adds a byte bearing to a geographic point and builds copies of a point list shifted sideways by
 * a width in meters. computeAngle turns the bearing into a signed angle in degrees.
 * getOffsettedPositions moves the first point at a right angle to its bearing and every later
 * point along an angle derived from its own bearing. Any exception during this is logged and the
 * unshifted input array is returned.
 */
package se.pridatra.tiles;

import se.pridatra.map.cache.element.RoadElement;
import se.pridatra.model.GeoPoint;
import se.pridatra.palette.api.AppServices;
import se.pridatra.palette.api.FastMath;

/**
 * Point with an associated bearing value.
 */
public final class DirectedPoint extends GeoPoint
{
    /**
     * Bearing value.
     */
    public byte direction;

    public DirectedPoint(int latitude, int longitude, byte direction)
    {
        super(latitude, longitude);
        this.direction = direction;
    }

    /**
     * Extension to the constructor with added bearing value.
     */
    public DirectedPoint(float latitude, float longitude, byte direction)
    {
        super(latitude, longitude);
        this.direction = direction;
    }

    @Override
    public final boolean equals(final Object o)
    {
        return super.equals(o);
    }

    @Override
    public final int hashCode()
    {
        return(super.hashCode());
    }

    private int computeAngle()
    {
        // Each bearing step is 6 degrees, and values of 60 and above first lose 60 degrees.
        // Direction 40 gives 240, folded to -120; direction 70 gives 420 - 60 = 360, which becomes
        // 0.
        int angle = 6*this.direction;
        if(this.direction < 60)
            angle = angle % 360;
        else
            angle = (angle - 60) % 360;

        return (angle > 180) ? angle - 360 : angle;
    }

    public static DirectedPoint[] getOffsettedPositions(DirectedPoint[] points, int startIndex, int n, float scale, float width)
    {
        try
        {
            DirectedPoint[] offsPoints = new DirectedPoint[n];

            FastMath fastMath = AppServices.fastMath;

            // The cosine of the first point's latitude corrects longitude offsets for the whole
            // list.
            float k = fastMath.cosineDegrees(points[0].latitude);          //Scale

            // width becomes a latitude offset, and add the matching longitude offset, which is
            // larger by 1/k away from the equator.
            width = width / (scale / k);      //Convert from meters to values
            float add = width / k;
            // Head of line...turn 90 degrees

            DirectedPoint      point = points[0];
            float direction = point.computeAngle();
            float dlat      = width * fastMath.cosineDegrees(direction - 90);
            float dlng      = add * fastMath.sine(direction - 90);
            offsPoints[0] = new DirectedPoint(point.latitude + dlat, point.longitude + dlng, point.direction);

            for(int i = 1; i < n; i++)
            {
                point = points[i];
                direction = point.computeAngle();

                // Each point carries its own bearing, so it is passed twice; the delta is zero and
                // the point moves by the plain width.
                float average = RoadElement.averageBearing(direction, direction);
                float cornerWidth = width / fastMath.cosineDegrees(RoadElement.angleDelta(direction, direction) / 2);
                dlat = cornerWidth * fastMath.cosineDegrees(average - 180);
                // The longitude part is divided by k, just as add is for the first point, so every
                // point is scaled the same way.
                dlng = cornerWidth * fastMath.sine(average - 180) / k;

                offsPoints[i] = new DirectedPoint(point.latitude + dlat, point.longitude + dlng, point.direction);
            }

            // The input is replaced only on success. If n exceeds points.length, the index error
            // is caught and the original array comes back.
            points = offsPoints;
        }
        catch(Exception e)
        {
            AppServices.logger.logError("getOffsettedPositions: " + GeoPoint.encodeDeltas(points), e);
        }

        return points;
    }
}
