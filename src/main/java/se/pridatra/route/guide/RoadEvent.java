/*
 * Reads a route event from a data stream on top of the fields its superclass takes, then answers
 * questions about it by masking the stored flags. The constructor reads these items in order: an
 * optional run of sub-segments ended by a byte of zero or less, two extent values, a label, and
 * then zero, one or two subtype shorts depending on the event type. That order must match the
 * stream. The type is the flags with the low two bits cleared (mask 0xfc) and the direction is
 * those two bits, so flags 0x25 give type 36 and direction 1.
 */
package se.pridatra.route.guide;

import java.util.Vector;
import se.pridatra.core.request.CountingDataInputStream;
import se.pridatra.model.Place;

/**
 * This class holds data connected to a road event.
 */
public final class RoadEvent extends TrafficEvent
{
    private int                 eventFlags     = Integer.MIN_VALUE;
    public Speech               speech         = null;
    public int                  count          = 0;

    public int                  subtypeA       = -1;
    public int                  subtypeB       = -1;
    /**
     * Created on the first sub-segment only, so it stays null when the stream's first byte is
     * zero; subEventCount is read from the stream at that moment and is not the vector size.
     */
    public Vector               subEvents      = null;
    public int                  subEventCount  = 0;
    public String               label          = null;

    public int                  extentX;
    public int                  extentY;

    /**
     * Class holding data for a road-event object.
     */
    RoadEvent(int routeId, int lat, String text, int type,
              int sortOrder, int rank, String[] descriptions,
              int lng, int level, int duration,
              Place location, int eventFlags,
              CountingDataInputStream in)
    {
        super(routeId, lat, text, type, sortOrder, rank, descriptions,
              lng, level, duration, location);

        // read subevents
        int endPoint = in.read();
        while(endPoint > 0)
        {
            if(subEvents == null)
            {
                subEvents = new Vector();
                subEventCount = in.readShort();
            }
            subEvents.addElement(new RouteSegments(routeId, lat, endPoint, in));
            endPoint = in.read();
        }

        // The two stored values are scaled by 2 and 3, so stored values 5 and 7 give extents 10
        // and 21.
        extentX = in.readByte() * 2;
        extentY = in.read() * 3;

        // read alterbative name
        label = in.readString();

        this.eventFlags = eventFlags;
        // Only the type bits decide how many trailing shorts follow: type 32 reads subtypeA, type
        // 36 reads subtypeA and subtypeB, and any other type leaves both at -1.
        int eventType = eventFlags & 0xfc;

        if(eventType == 32)
        {
            // read one value
            subtypeA = in.readShort();
        }
        else if(eventType == 36)
        {
            // read two values
            subtypeA = in.readShort();
            subtypeB = in.readShort();
        }
    }

    /**
     * Get the normalized event type.
     */
    public final int getEventType()
    {
        return eventFlags & 0xfc;
    }

    /**
     * Returns false for the event types 12 and 56.
     */
    public final boolean isTimed()
    {
        int eventType = getEventType();
        // Types 12 and 56 are the only untimed ones; every other value counts as timed, including
        // types that getIconType does not know.
        return !(eventType==12 || eventType==56);
    }


    public final boolean isAllowed()
    {
        // Type 60 is the only disallowed type.
        return getEventType() != 60;
    }

    /**
     * Returns the lowest two bits of the event flags.
     */
    public final int getDirection()
    {
        return this.eventFlags & 0x03;
    }

    /**
     * Return whether or not this event has alternative road.
     */
    public final boolean isAlternate()
    {
        int eventType = getEventType();
        return (eventType == 20 || eventType == 24);
    }

    /**
     * This method returns the proper icon-id for this event.
     */
    public final int getIconType()
    {
        // Types 20 and 24 share icon 3, and types 56 and 60 share icon 11; any type not listed
        // falls through to -1.
        switch(getEventType())
        {
            case 4: return 0;
            case 8: return 1;
            case 12: return 4;
            case 16: return 2;
            case 20: return 3;
            case 24: return 3;
            case 28: return 5;

            case 32: return 6;
            case 36:
            {
                // Type 36 picks icons 7 to 10 from the subtype pair read in the constructor. For
                // example, subtypeB 4 with subtypeA 2 gives 10, while an unlisted pair such as
                // subtypeB 3 with subtypeA 3 breaks out and ends at -1.
                if(subtypeB == 3)
                {
                    if((subtypeA == 1)) return 8;
                    if((subtypeA == 2) || (subtypeA == 0)) return 7;
                }
                else if(subtypeB == 4)
                {
                    if((subtypeA == 0) || (subtypeA == 3))
                        return 9;
                    if((subtypeA == 1) || (subtypeA == 2)) return 10;
                }
                break;
            }

            case 40: return 13;
            case 44: return 12;
            case 56: return 11;
            case 60: return 11;
            case 64: return 12;
        }

        return -1;
    }

    @Override
    public final void reset()
    {
        super.reset();
        // Only the label is cleared here; speech, count and sub-events keep their values.
        label = null;
    }

    @Override
    public final boolean equals(Object x)
    {
        // Equality and hashing come from the superclass, so none of the fields added here affect
        // them.
        return super.equals(x);
    }

    @Override
    public final int hashCode()
    {
        return super.hashCode();
    }

    public final void setSpeech(final Speech speech)
    {
        this.speech = speech;
    }

    public final Speech getSpeech()
    {
        return speech;
    }

    public final void increment()
    {
        // The count starts at zero, but it is also a public field, so callers can change it
        // without going through this method.
        count++;
    }

    public final int getCount()
    {
        return count;
    }
}
