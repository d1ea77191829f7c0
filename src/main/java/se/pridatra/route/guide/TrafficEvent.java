/*
 * Stores the text, ordering, ranking and location data of a route event on top of the coordinates
 * held by its superclass. The constructor normalizes the sort order and expands a %J marker in the
 * text using a string from the application string table. reset drops the text and description
 * references so the object can be reused.
 */
package se.pridatra.route.guide;

import se.pridatra.palette.api.AppServices;
import se.pridatra.model.Place;

/**
 * Base class for road events.
 */
public class TrafficEvent extends RouteNode
{
    public String               text             = null;
    public byte                 type             = 0;
    public short                sortOrder        = 0;
    public short                rank             = 0;
    public String[]             descriptions     = null;
    public short                displayTime      = 2000;
    public short                level            = 0;
    public int                  duration         = 0;
    public Place                location         = null;
    public MediaData            category         = null;
    public JunctionView         details          = null;

    public int                  startIndex       = 0;
    public int                  index            = -1;

    public TrafficEvent(int routeId, int lat, String text, int type,
                        int sortOrder, int rank, String[] descriptions,
                        int lng, int level, int duration, Place location)
    {
        super(routeId, lat, lng);

        // Sort orders 0 and 4 become 1 and 5; all other values are kept and then narrowed to
        // short.
        if(sortOrder == 0) sortOrder = 1;
        else if(sortOrder ==4) sortOrder = 5;
        this.text       = text;
        this.type       = (byte)type;
        this.sortOrder  = (short)sortOrder;
        this.rank       = (short)rank;
        this.descriptions  = descriptions;
        this.level      = (short)level;
        this.duration   = duration;
        this.location   = location;

        // replace %J with a capitalized string-table text
        int i = (text != null) ? text.indexOf("%J") : -1;
        // Only the first %J is replaced. With a looked-up value w, "A%JB" becomes "A", then w with
        // its first letter upper-cased, then a space and "B". The looked-up string must be
        // non-empty, or charAt(0) throws.
        if(i >= 0)
        {
            StringBuffer s = new StringBuffer();
            String junction = AppServices.strings.lookupString(389);
            s.append(text.substring(0, i))
                         .append(Character.toUpperCase(junction.charAt(0)))
                         .append(junction.substring(1))
                         .append(' ')
                         .append(text.substring(i+2));
            this.text = s.toString();
        }
    }

    public final void setDescriptions(String[] descriptions, int displayTime)
    {
        this.descriptions = descriptions;
        // The value is narrowed to short, so values above 32767 wrap; the field defaults to 2000
        // until this is called.
        this.displayTime = (short)displayTime;
    }

    @Override
    public void reset()
    {
        super.reset();
        text = null;
        // Each slot is nulled before the reference is dropped. This also empties the array for any
        // other holder of the same array, such as the caller that passed it to setDescriptions.
        if(descriptions != null)
        {
            for(int i = 0; i < descriptions.length; i++)
                descriptions[i] = null;
            descriptions = null;
        }
    }

    @Override
    public boolean equals(Object x)
    {
        return super.equals(x);
    }

    @Override
    public int hashCode()
    {
        return super.hashCode();
    }
}
