/*
 * Builds a copy of a display line shifted sideways by half its stroke width, so a band can be
 * drawn beside a polyline. offset copies the color and stroke width into a new OutlinePath and
 * hands the geometry to offsetPositions. offsetPositions walks the points once. It moves the first
 * and last points along the perpendicular of their segment, and each inner point along the
 * bisector of its two segments. A failure during the walk is logged and the input positions are
 * returned, so callers always get an array back.
 */
package se.pridatra.tiles;

import se.pridatra.map.cache.element.RoadElement;
import se.pridatra.model.GeoPoint;
import se.pridatra.palette.api.AppServices;
import se.pridatra.palette.api.FastMath;

/**
 * Display line (outline) of a section, with its positions.
 */
public final class OutlinePath {
    public int color = 0;
    public int style = 0;
    public int strokeWidth = 0;

    public int layer = 0;
    public GeoPoint[] positions = null;

    public final OutlinePath offset(float xScale, boolean rightb) {
        final OutlinePath outline = this;
        // Half the stroke width, so the edge of the shifted line meets the original; rightb
        // negates it to shift to the opposite side.
        float offset = outline.strokeWidth / 2f;
        if (rightb) offset = -offset;
        OutlinePath offsetOutline = new OutlinePath();
        offsetOutline.color = outline.color;
        offsetOutline.strokeWidth = outline.strokeWidth;

        // Only color and stroke width are carried over; style and layer keep their zero defaults
        // in the copy.
        offsetOutline.positions = offsetPositions(outline.positions, 0, outline.positions.length, xScale, offset);

        return offsetOutline;
    }

    /**
     * Returns the positions shifted sideways by 'offset', scaled by 'xScale'.
     * On failure the input positions are returned.
     */
    private static GeoPoint[] offsetPositions(GeoPoint[] pointsDeg, int fromIdx, int toIdx, float xScale, float offset) {
        try {
            FastMath math = AppServices.fastMath;
            // The cosine of the first point's latitude is used as the longitude compression for
            // the whole line, so the factors are computed once and not per point.
            float yScale = math.cosineDegrees(pointsDeg[0].latitude);
            // Converts the offset to degrees by dividing by the horizontal scale corrected by
            // yScale; e.g. offset 4, xScale 2, yScale 0.5 gives 4 / (2 / 0.5) = 1.
            float offsetXDeg = offset / (xScale / yScale);
            // Longitude degrees shrink with latitude, so the same shift needs a larger longitude
            // step: 1 / 0.5 = 2 in the example above.
            float offsetYDeg = offsetXDeg / yScale;

            // Needs at least two points from fromIdx; with fewer, the index throws and the catch
            // returns the input unchanged.
            GeoPoint startPoint = pointsDeg[fromIdx + 0], endPoint = pointsDeg[fromIdx + 1];
            float startBearing = startPoint.bearingTo(endPoint);

            float lastBearing = startBearing;
            GeoPoint[] out = new GeoPoint[toIdx - fromIdx];
            out[0] = new GeoPoint(startPoint.latitude + offsetXDeg * math.cosineDegrees(startBearing - 90f), startPoint.longitude + offsetYDeg * math.sine(startBearing - 90f));
            // o is the next output slot and last is the index of the final point; the loop fills
            // slots 1 to last-1 with the inner points.
            int o = 1, last = toIdx - fromIdx - 1, i = 1;
            while (i < last) {
                startPoint = endPoint;
                endPoint = pointsDeg[fromIdx + i + 1];
                lastBearing = startPoint.bearingTo(endPoint);

                // Inner points are moved along the bisector of the two segments
                float bearing = RoadElement.averageBearing(startBearing, lastBearing);
                // Along the bisector the shift is lengthened by 1 / cos(half the angle delta), so
                // both adjacent segments stay the full offset away; a delta of 60 gives 1 / cos 30
                // ≈ 1.155 times.
                float offsetRadius = offsetXDeg / math.cosineDegrees(RoadElement.angleDelta(startBearing, lastBearing) / 2f);
                GeoPoint pos = new GeoPoint(startPoint.latitude + offsetRadius * math.cosineDegrees(bearing - 180f), startPoint.longitude + offsetRadius * math.sine(bearing - 180f) / yScale);

                out[o++] = pos;
                i++;
                // The outgoing bearing becomes the incoming bearing for the next inner point.
                startBearing = lastBearing;
            }

            // Subtracting at bearing + 90 equals adding at bearing - 90, so the last point moves
            // to the same side as the first; with only two points lastBearing is still the start
            // bearing.
            endPoint = new GeoPoint(endPoint.latitude - offsetXDeg * math.cosineDegrees(lastBearing + 90f), endPoint.longitude - offsetYDeg * math.sine(lastBearing + 90f));

            out[o] = endPoint;
            // Reached only on success, so the return hands back the new array; after an exception
            // it still holds the input.
            pointsDeg = out;
        } catch (Exception exc) {
            AppServices.logger.logError("getOffsettedPositions: " + GeoPoint.encodeDeltas(pointsDeg), exc);
        }

        return pointsDeg;
    }

    @Override
    public final String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("color=").append(this.color);
        buf.append(";strokeWidth=").append(strokeWidth);
        buf.append(";positions=").append(GeoPoint.encodeDeltas(positions));
        return buf.toString();
    }
}
