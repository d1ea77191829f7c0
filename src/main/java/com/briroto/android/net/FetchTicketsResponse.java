/*
 * Streams a ticket-list reply: top-level fields are stored as they arrive, and each ticket object
 * at nesting level 4 is parsed by its own TicketResponseParser pushed onto the parser's handler
 * stack. A ticket is collected into tickets only when the next ticket object starts or when the
 * array at level 3 ends, so endArray picks up the last one. latestTime keeps the largest activity
 * time seen among active tickets.
 */
package com.briroto.android.net;

import com.briroto.android.hal.VectorArray;
import com.briroto.android.hal.PhoneUtil;
import com.briroto.android.json.JsonValueReader;

/**
 *
 *  @private
 */
class FetchTicketsResponse extends ApiResponse
{
    public FetchTicketsResponse()
    {
        tickets = new VectorArray<PrivateTicket>();
        latestTime = 0L;
    }

    @Override
    public boolean startObject(int level)
    {
        // Flushes the ticket held by the previous parser before replacing it; on the first ticket
        // _request is still null, so nothing is added.
        if (4 == level)
        {
            // add the ticket we just finished reading
            collectTicket();

            // parse the ticket entry object
            _request = new TicketResponseParser(parser);
            parser.pushHandlerAt(_request, 1);
        }

        return true;
    }

    @Override
    public boolean value(int baseType, JsonValueReader value)
    {
        switch (baseType)
        {
            // Base type 1 only accepts result; base type 2 takes time, error and error_detail;
            // names under any other type are ignored.
            case 1:
            {
                if (currentName.equals("result"))
                {
                    result = value.getString(true);
                }
                break;
            }

            case 2:
            {
                if (currentName.equals("time"))
                {
                    time = value.getLong();
                }
                else if (currentName.equals("error"))
                {
                    error = value.getString(true);
                }
                else if (currentName.equals("error_detail"))
                {
                    errorDetail = value.getString(true);
                }
                break;
            }
        }

        return true;
    }

    @Override
    public boolean endArray(int level)
    {
        switch (level)
        {
            case 3:
            {
                collectTicket();
                break;
            }
        }

        return true;
    }

    @Override
    public boolean endObject(int level)
    {
        switch (level)
        {
            case 1:
            {
                // up to the top level
                parser.popHandler();
                break;
            }
        }

        return true;
    }

    //
    // INTERNAL METHODS
    //

    private void collectTicket()
    {
        if (null != _request)
        {
            // add the current ticket to the list (if it has an id) and
            // bump the latest time for active tickets
            PrivateTicket ticket = _request.ticket;

            // A ticket without an id is not listed but, if active, still advances latestTime; e.g.
            // latestTime 100 and an active ticket at 250 give 250, and a later one at 200 leaves
            // 250.
            if (!PhoneUtil.isEmpty(ticket.getId()))
            {
                tickets.addElement(ticket);
            }

            if (ticket.isActive())
            {
                if (_request.latestActivityTime > latestTime)
                {
                    latestTime = _request.latestActivityTime;
                }
            }
        }
    }

    private TicketResponseParser _request;

    public VectorArray<PrivateTicket> tickets;
    public long latestTime;
}
