/*
 * Clears the ticket list's pending points when the session reports event type 65538 with bit
 * 0x2000 set in its detail mask; any other event or bit is ignored.
 */
package com.briroto.android.net;

import com.briroto.android.api.EventListener;
import com.briroto.android.api.BrirotoClient;

/**
 *
 *  @private
 */
class TicketCacheListener implements EventListener
{
    public TicketCacheListener(TicketList ticketList)
    {
        _ticketList = ticketList;
    }

    @Override
    public void onEvent(BrirotoClient source, int eventType, int detail, Object extras)
    {
        if ((65538 == eventType) &&
            (0 != (detail & 0x2000)))
        {
            // clear the pending points
            _ticketList.getPendingPoints().clear();
        }
    }

    private TicketList _ticketList;
}
