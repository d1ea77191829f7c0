/*
 * Orders traffic messages and road segments for the route overview. Each item must be a
 * TrafficMessage or a RoadSegment, because any other item is read as a null RoadSegment. Priority
 * is compared first. Ties between two messages put the larger startPos first, ties between two
 * segments put the smaller seconds first, and a segment sorts before a message.
 */
package se.pridatra.android.client.util;

import java.util.Comparator;

import se.pridatra.tiles.RoadSegment;
import se.pridatra.tiles.TrafficMessage;

final class RouteOverviewComparator implements Comparator<Object>
{
    
    RouteOverviewComparator(LinearRouteOverviewView view)
    {
        super();
    }
    
    /* list is sorted from least to most important */
    public final int compare(Object item1, Object item2)
    {
        TrafficMessage tm1 = null;
        TrafficMessage tm2 = null;
        RoadSegment rs1 = null;
        RoadSegment rs2 = null;
        
        if (item1 instanceof TrafficMessage)
        {
            tm1 = (TrafficMessage) item1;
        }
        
        if (item2 instanceof TrafficMessage)
        {
            tm2 = (TrafficMessage) item2;
        }
        
        if (item1 instanceof RoadSegment)
        {
            rs1 = (RoadSegment) item1;
        }
        
        if (item2 instanceof RoadSegment)
        {
            rs2 = (RoadSegment) item2;
        }
        
        byte prio1 = tm1 != null ? tm1.importance : rs1.priority;
        byte prio2 = tm2 != null ? tm2.importance : rs2.priority;
        
        if (prio1 != prio2)
        {
            // Both values are bytes, so the difference fits in an int; e.g. 2 and 5 give -3,
            // placing the first item earlier.
            return prio1 - prio2;
        }
        else if (tm1 != null && tm2 != null)
        {
            return Float.compare(tm2.startPos, tm1.startPos);
        }
        else if (rs1 != null && rs2 != null)
        {
            return rs1.seconds - rs2.seconds;
        }
        else if (rs1 != null && tm2 != null)
        {
            return -1;
        }
        else if (tm1 != null && rs2 != null)
        {
            return 1;
        }
        else
        {
            return 0;
        }
    }
}
