/*
 * Parses a ticket update reply into result, startTime, endTime, time, error and errorDetail by
 * matching the current key name.
 */
package com.briroto.android.net;

import com.briroto.android.json.JsonValueReader;

class TicketUpdateResponse extends ApiResponse
{
    /**
     * @constructor
     */
    public TicketUpdateResponse()
    {
        startTime = 0;
        endTime = 0;
    }

    public long startTime;
    public long endTime;

    @Override public boolean value(int node, JsonValueReader reader)
    {
        // Unlike TicketResponse.value, the node is ignored, so a key such as time matches at any
        // nesting level.
        if (currentName.equals("result"))
        {
            result = reader.getString(true);
        }
        else if (currentName.equals("start_time"))
        {
            startTime = reader.getLong();
        }
        else if (currentName.equals("end_time"))
        {
            endTime = reader.getLong();
        }
        else if (currentName.equals("time"))
        {
            time = reader.getLong();
        }
        else if (currentName.equals("error"))
        {
            error = reader.getString(true);
        }
        else if (currentName.equals("error_detail"))
        {
            errorDetail = reader.getString(true);
        }
        return true;
    }

    @Override public boolean endObject(int node)
    {
        if (1 == node)
        {
            // Pops this handler off the shared parser's stack when an object closes at node 1.
            parser.popHandler();
        }
        return true;
    }
}
