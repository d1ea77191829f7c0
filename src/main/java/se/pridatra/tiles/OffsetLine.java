/*
 * Holds a polyline as a flat array of alternating latitude and longitude values and returns a
 * parallel copy shifted sideways by a distance scaled by zoom. The first point moves at a right
 * angle to the first edge. Each inner point moves along the average of its two edge bearings, with
 * the width stretched by 1/cos of half their difference. The last point moves at a right angle to
 * the last edge. At least two points are needed, since the head step reads coords[2] and
 * coords[3].
 */
package se.pridatra.tiles;

import se.pridatra.map.cache.element.RoadElement;
import se.pridatra.model.GeoPoint;
import se.pridatra.palette.api.AppServices;
import se.pridatra.palette.api.FastMath;

/**
 * A line offset from road center-line.
 */
public final class OffsetLine
{
    public float[]      coords                 = null;
    public short        endIndex               = 0;
    public short        startIndex             = -1;
    public Section      sections               = null;

    public OffsetLine(float[] positions, short startIndex, short endIndex)
    {
        this.coords = positions;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    /**
     * Returns the coordinates moved sideways by the given offset.
     */
    public final float[] getOffsetCoordinates(final float zoom, float addOffset)
    {
        // n counts points, not floats; each point takes two array slots.
        int n = this.coords.length / 2;

        FastMath fastMath = AppServices.fastMath;
        final float k = fastMath.cosineDegrees(this.coords[ 0]);        //Scale factor
        final float width = ((addOffset / (zoom / k)));       //Convert from meters to degrees
        final float add = width / k;                                //Distance-scale

        // Head of line...turn 90 degrees
        GeoPoint point = new GeoPoint(this.coords[ 0],  this.coords[ 0 + 1]);
        GeoPoint nextPoint = new GeoPoint(this.coords[ 2],  this.coords[ 2 + 1]);
        float direction = point.bearingTo(nextPoint);
        float dlat = width * fastMath.cosineDegrees(direction - 90);
        float dlng = add * fastMath.sine(direction - 90);
        float[] offs = new float[this.coords.length];
        offs[0] = point.latitude + dlat;
        offs[1] = point.longitude + dlng;

        // each inner point is moved along the bisector of its neighbouring bearings
        int m = 2;
        float nextDirection = direction;
        // last is the index of the final point, which is handled after the loop. When n is 2 the
        // loop does not run, and nextPoint and nextDirection from the head step already describe
        // the final point and its edge.
        for(int i = 1, last = n - 1; i < last; i++)
        {
            point = new GeoPoint(coords[ (i + 0) * 2], coords[ (i + 0) * 2 + 1]);
            nextPoint = new GeoPoint(coords[ (i + 0 + 1) * 2], coords[ (i + 0 + 1) * 2 + 1]);
            nextDirection = point.bearingTo(nextPoint);
            float average = RoadElement.averageBearing(direction, nextDirection);

            // The divisor widens the shift at corners. If angleDelta gives 60 for the two
            // bearings, the divisor is cos 30, about 0.866, so the corner moves about 1.155 times
            // the width.
            float  cornerWidth = width / fastMath.cosineDegrees(RoadElement.angleDelta(direction, nextDirection) / 2);
            float cornerDlat = cornerWidth * fastMath.cosineDegrees(average - 180);
            float cornerDlng = cornerWidth * fastMath.sine(average - 180) / k;

            offs[m++] = point.latitude + cornerDlat;
            offs[m++] = point.longitude + cornerDlng;
            direction = nextDirection;
        }

        // End of line...
        dlat = width * fastMath.cosineDegrees((90 + nextDirection));
        dlng = add * fastMath.sine((90 + nextDirection));

        // The end offset is subtracted and taken at 90 plus the bearing, where the head step adds
        // it at the bearing minus 90; these two angles lie 180 degrees apart.
        offs[m] = nextPoint.latitude - dlat;
        offs[m + 1] = nextPoint.longitude - dlng;

        return offs;
    }
}//class
