/*
 * Decodes a track sent as arrays of delta-encoded numbers into location records, appended to the
 * parent envelope's owner-stats track. Each inner array at depth 4 is one record of up to eight
 * slots. Each slot's number is added to that slot's previous decoded value, which m_base keeps
 * across arrays, so only the first record carries absolute values. An array ending at the
 * handler's close depth pops it off the parser stack.
 */
package com.briroto.android.net;

import com.briroto.android.json.JsonBuildState;
import com.briroto.android.json.JsonHandlerAdapter;
import com.briroto.android.json.JsonValueReader;

class LocationTrackParser extends JsonHandlerAdapter
{
    public LocationTrackParser(JsonBuildState listener, int closeDepth, TicketEnvelopeParser parent)
    {
        m_listener = listener;
        m_closeDepth = closeDepth;
        m_parent = parent;

        // The track is fetched from the parent's ticket data once, so records go straight into the
        // object TicketSyncTask later reads through getOwnerStats.
        m_track = (TicketList)m_parent.ticketData.getOwnerStats();
        m_value = 0;

        for (int ii=0; ii<MAX_VALUES; ii++)
        {
            m_base[ii] = 0;
        }
    }

    @Override
    public boolean value(int depth, JsonValueReader value)
    {
        // Ignore any values beyond the known fields
        if ((m_value < 0) || (m_value >= MAX_VALUES))
        {
            return true;
        }

        // Check if the next value is null
        if (5 == value.getType())
        {
            // A null resets the slot's base to zero, so the next record's value in that slot is
            // read as absolute.
            m_data[m_value] = NULL_VALUE;
            m_base[m_value] = 0;
            m_value++;
        }
        // Otherwise the value is a delta against the previous record
        else
        {
            long temp = value.getLong();
            // Example: slot 0 values 1000 and then 5 in two successive arrays decode to 1000 and
            // 1005.
            temp += m_base[m_value];
            m_data[m_value] = temp;
            m_base[m_value] = temp;
            m_value++;
        }

        return true;
    }

    @Override
    public boolean startArray(final int depth)
    {
        // Each new array restarts at slot 0, but the bases are not reset, so deltas chain from
        // record to record.
        m_value = 0;
        return true;
    }

    @Override
    public boolean endArray(int depth)
    {
        // At depth 4 each array is one record. Slot 0 is passed unscaled, slots 1 and 2 are
        // divided by one million, and slot 3 by 100. Slots 3 to 7 become NaN when null. Example:
        // slot 1 value 48137154 becomes 48.137154.
        if (4 == depth)
        {
            // Mark the rest as missing
            while (m_value < MAX_VALUES)
            {
                // Slots missing from a short array get the null sentinel, but their base is left
                // unchanged.
                m_data[m_value] = NULL_VALUE;
                m_value++;
            }

            // Convert to location record
            LocationRecord record = new LocationRecord(
                m_data[0],
                (double)m_data[1] / 1e6,
                (double)m_data[2] / 1e6,
                (NULL_VALUE == m_data[3]) ? Float.NaN : (float)m_data[3] / 100.0f,
                (NULL_VALUE == m_data[4]) ? Float.NaN : (float)m_data[4],
                (NULL_VALUE == m_data[5]) ? Float.NaN : (float)m_data[5],
                (NULL_VALUE == m_data[6]) ? Float.NaN : (float)m_data[6],
                (NULL_VALUE == m_data[7]) ? Float.NaN : (float)m_data[7]);

            // Add to the track
            m_track.addLocation(record);
        }
        else if (m_closeDepth == depth)
        {
            // Any other array closing at the depth given by the envelope parser ends the track and
            // returns control to it.
            m_listener.popHandler();
        }
        return true;
    }

    private static final int MAX_VALUES = 8;

    /**
     * Sentinel marking a null or missing slot; m_data is compared against it before conversion.
     */
    private static final int NULL_VALUE = 268435455;

    private JsonBuildState m_listener;
    private int m_closeDepth;
    private TicketEnvelopeParser m_parent;
    private TicketList m_track;
    private long m_data[] = new long[MAX_VALUES];
    private long m_base[] = new long[MAX_VALUES];
    private int m_value;
}
