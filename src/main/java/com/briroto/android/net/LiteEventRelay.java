/*
 * Relays client-level events (filter 1) to a GBrirotoLite. Detail bits are checked in a fixed
 * priority order and only the first set bit is handled: storing or removing the lite object under
 * a property key, refreshing the ticket store, or showing a rate-limit notice. For added tickets
 * it attaches a TicketWrapper and a TicketEventRelay that forwards that ticket's events; removed
 * or changed tickets are reported with the wrapper read back from the same key.
 */
package com.briroto.android.net;

import com.briroto.android.api.EventListener;
import com.briroto.android.api.BrirotoClient;
import com.briroto.android.hal.SendLauncher;
import com.briroto.android.lite.GBrirotoLite;
import com.briroto.android.lite.GTicketLite;

class LiteEventRelay implements EventListener
{
    private GBrirotoLite briroto;

    public LiteEventRelay(GBrirotoLite briroto)
    {
        this.briroto = briroto;
    }

    // Property key 281474976714753L holds the lite object on the client and on each ticket
    @Override
    public void onEvent(BrirotoClient source, int event_filter, int detail_code, Object detail_obj)
    {
        if (1 == event_filter)
        {
            // Branches are exclusive: a code carrying both 0x100 and 0x80 only stores the lite
            // object and skips the refresh.
            if ((detail_code & 0x100) != 0)
            {
                source.setValue(281474976714753L, briroto);
            }
            else if ((detail_code & 0x80) != 0)
            {
                source.getTicketStore().refresh();
                briroto.eventsOccurred(briroto, 2, null, null);
            }
            else if ((detail_code & 0x200) != 0)
            {
                briroto.stop();
                // Stops the lite object before dropping its reference from the client.
                source.removeValue(281474976714753L);
            }
            else if ((detail_code & 1) != 0)
            {
                // Propagate events to our application
                briroto.eventsOccurred(briroto, 1, new Long(1L), null);
            }
            else if ((detail_code & 0x10) != 0)
            {
                // Propagate events to our application
                briroto.eventsOccurred(briroto, 1, new Long(2L), null);
            }
            else if ((0x1000000 & detail_code) != 0)
            {
                SendLauncher.showRateLimited();
            }
            else if ((0x20000 & detail_code) != 0)
            {
                // Wrap the new ticket and listen to its events
                com.briroto.android.api.Ticket ticket = (com.briroto.android.api.Ticket)detail_obj;
                // Reuses a wrapper already stored on the ticket; a new TicketWrapper is created
                // and stored only when the key holds none.
                GTicketLite wrapper = (GTicketLite)ticket.getValue(281474976714753L);
                if (null == wrapper)
                {
                    wrapper = new TicketWrapper(ticket);
                    ticket.setValue(281474976714753L, wrapper);
                }
                ticket.addListener(new TicketEventRelay(briroto, wrapper));
            }
            else if ((0x40000 & detail_code) != 0)
            {
                // Remove ticket listeners
                com.briroto.android.api.Ticket ticket = (com.briroto.android.api.Ticket)detail_obj;
                GTicketLite wrapper = (GTicketLite)ticket.getValue(281474976714753L);
                // The wrapper is read and reported before the key and listeners are cleared, so
                // the application still receives the lite object for the removed ticket.
                briroto.eventsOccurred(briroto, 16, wrapper, null);
                ticket.removeValue(281474976714753L);
                ticket.removeAllListeners();
            }
            else if ((0x80000 & detail_code) != 0)
            {
                GTicketLite wrapper = (GTicketLite)((com.briroto.android.api.Ticket)detail_obj).getValue(281474976714753L);
                briroto.eventsOccurred(briroto, 32, wrapper, null);
            }
        }
    }
}
