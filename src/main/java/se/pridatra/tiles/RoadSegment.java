/*
 * Describes a slowed stretch of a route between two point indexes, read from a stream or copied,
 * and turns it into a traffic message. buildMessage uses the route's points and junctions at the
 * two indexes to fill distances, texts, a single marker point and a bounding box. The box covers
 * the points from startIndex through endIndex and stays empty if startIndex is larger.
 */
package se.pridatra.tiles;

import se.pridatra.core.request.CountingDataInputStream;
import se.pridatra.model.BoundingBox;
import se.pridatra.route.guide.Route;
import se.pridatra.util.Utils;

/**
 * This class represents a segment of a road.
 */
public final class RoadSegment
{
    public int     startIndex         = 0;
    public int     endIndex           = 0;
    public int     seconds            = 0;
    public int     extra              = 0;
    public byte    priority           = 0;
    public short   speed              = 0;

    public RoadSegment()
    {
        // dummy
    }

    public RoadSegment(final CountingDataInputStream in)
    {
        // The read order must match the record layout: two ints, a short, an int, then two single
        // bytes.
        this.startIndex  = in.readInt();
        this.endIndex    = in.readInt();
        this.seconds     = in.readShort();
        this.extra       = in.readInt();
        this.priority    = in.readByte();
        this.speed       = (short)in.read();
    }

    @Override
    public final Object clone()
    {
        RoadSegment rs = new RoadSegment();

        rs.startIndex   = this.startIndex;
        rs.endIndex     = this.endIndex;
        rs.seconds      = this.seconds;
        rs.extra        = this.extra;
        rs.priority     = this.priority;
        rs.speed        = this.speed;

        return rs;
    }

    public final short getSpeed()
    {
        return speed;
    }

    /**
     * Build A TrafficMessage from a section of this road, given by: <br>
     * {@link #startIndex}, {@link #endIndex} <br>
     * optionally including speed limit
     */
    public final TrafficMessage buildMessage(final Route route, boolean includeSpeed)
    {
        TrafficMessage tm = new TrafficMessage();
        short suggestedSpeed = this.speed;
        tm.kind             = TrafficMessage.SLOW_TRAFFIC;
        // Message distances come from the route points. messageId reuses startIndex, so two
        // segments starting at the same index produce messages that compare equal.
        tm.startPos         = route.points[this.startIndex].distance;
        tm.endPos           = route.points[this.endIndex].distance;
        tm.messageId        = this.startIndex;
        tm.location         = route.getGuidance();
        tm.shortDescription = Utils.getString(868);
                              // optionally append the speed
        if(includeSpeed)
            tm.shortDescription += ": " + Utils.formatSpeed(suggestedSpeed, true);

        tm.longDescription  = Utils.getString(868) + ". " + Utils.getString(857) + ": " + Utils.formatSpeed(suggestedSpeed, true);

        // One is taken off the junction index at each end and negative results are clamped to 0,
        // so a position before the first junction uses junction 0.
        int i = route.getJunctionIndexAt(this.startIndex)-1;
        String startDetail = route.getJunction(i<0?0:i).text;

        i = route.getJunctionIndexAt(this.endIndex)-1;
        String endDetail = route.getJunction(i<0?0:i).text;
        // A range of the form "start - end" is shown only when the start text exists and differs
        // from the end text; otherwise detail is the start text alone, which may be null.
        if((startDetail) != null && (!startDetail.equals(endDetail)))
        {
            tm.detail = startDetail + " - " + endDetail;
        }
        else
        {
            tm.detail = startDetail;
        }
        float lat = route.points[this.startIndex].latitude;
        float lng = route.points[this.startIndex].longitude;
        // The message gets one marker at the start point with direction -1, whatever the length of
        // the segment.
        tm.points           = new DirectedPoint[] { new DirectedPoint(lat, lng, (byte)-1) };

        tm.importance       = this.priority;
        // The label text passes false to formatSpeed, while the descriptions above pass true.
        String speedText = Utils.formatSpeed(this.speed, false);
        tm.textInfo         = new TextInfo(speedText);

        BoundingBox bbox = new BoundingBox();
        for(int idx=this.startIndex; idx<=this.endIndex; idx++)
            bbox.extend(route.points[idx]);
        // Setting the cached area makes getArea return the box of the whole index range instead of
        // building one from the single marker point.
        tm.setCachedArea(bbox);

        return tm;
    }

    @Override
    public final String toString()
    {
        String s = this.startIndex + "-" + this.endIndex + ", " + this.seconds + "sec";
        String prio = "";
        // Priorities outside 1 to 3 leave the label empty.
        switch(priority)
        {
            case TrafficMessage.IMPORTANCE_LOW   : prio = "low";    break;
            case TrafficMessage.IMPORTANCE_MEDIUM: prio = "medium"; break;
            case TrafficMessage.IMPORTANCE_HIGH  : prio = "high";   break;
        }
        s += ", " + prio + ", " + this.speed + "km/h";
        return s;
    }

    public final boolean isLongDuration()
    {
        // A segment of 90 seconds or more counts as long.
        return seconds >= 90;
    }
}
