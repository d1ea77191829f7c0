/*
 * Parses a ticket reply and hands its nested response object to a TicketResponseParser. When an
 * object opens at node 2 under the key response, a new parser is pushed onto the shared parser's
 * handler stack, and closing an object at node 1 pops it. Values reported at node 1 fill result;
 * at node 2 they fill time, error and errorDetail.
 */
package com.briroto.android.net;

import com.briroto.android.json.JsonValueReader;

public class TicketResponse extends ApiResponse
{
    /**
     * @constructor
     */
    public TicketResponse()
    {
    }

    public TicketResponseParser ticketInfo;

    @Override public boolean startObject(int node)
    {
        if (2 == node)
        {
            if (currentName.equals("response"))
            {
                // Create the ticket info parser.
                ticketInfo = new TicketResponseParser(parser);
                // Uses the inherited parser field, which must be set before parsing reaches this
                // point.
                parser.pushHandlerAt(ticketInfo, 1);
            }
        }
        return true;
    }

    @Override public boolean endObject(int node)
    {
        if (1 == node)
        {
            parser.popHandler();
        }
        return true;
    }

    @Override public boolean value(int node, JsonValueReader reader)
    {
        switch (node)
        {
            case 1:
                if (currentName.equals("result"))
                {
                    result = reader.getString(true);
                }
                break;
            case 2:
                if (currentName.equals("time"))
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
                break;
        }
        return true;
    }
}
