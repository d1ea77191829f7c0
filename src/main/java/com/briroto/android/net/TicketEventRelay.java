/*
 * Forwards one ticket's events (filter 4) to GBrirotoLite, always passing the LiteTicket it was
 * built with rather than the event's ticket object. Detail bits are tested in a fixed order and
 * only the first set bit is reported, each mapped to its own lite event code. Bit 0x1000 instead
 * reports each qualifying invite as a separate event.
 */
package com.briroto.android.net;

import com.briroto.android.api.EventListener;
import com.briroto.android.api.BrirotoClient;
import com.briroto.android.core.GArray;
import com.briroto.android.lite.GBrirotoLite;
import com.briroto.android.lite.GInviteLite;
import com.briroto.android.lite.GTicketLite;

class TicketEventRelay implements EventListener
{
    private GBrirotoLite      briroto;
    private LiteTicket ticket;

    public TicketEventRelay(GBrirotoLite briroto, GTicketLite ticketLite)
    {
        this.briroto = briroto;
        // The cast requires the wrapper given by the caller to be a LiteTicket; any other
        // GTicketLite fails here with ClassCastException.
        this.ticket = (LiteTicket) ticketLite;
    }

    @Override
    public void onEvent(BrirotoClient source, int event_filter, int detail_code, Object detail_obj)
    {
        // Attempt to process only ticket events
        if (4 == event_filter)
        {
            com.briroto.android.api.Ticket nt;
            nt = (com.briroto.android.api.Ticket) detail_obj;
            if ((detail_code & 1) != 0)
            {
                briroto.eventsOccurred(briroto, 4, ticket, null);
            }
            else if ((detail_code & 0x2000) != 0)
            {
                briroto.eventsOccurred(briroto, 64, ticket, null);
            }
            else if ((0x10000 & detail_code) != 0)
            {
                briroto.eventsOccurred(briroto, 256, ticket, null);
            }
            else if ((detail_code & 0x1000) != 0)
            {
                // Report link invites and invites in state 3
                GArray<com.briroto.android.api.Invite> invites = nt.getInvites();
                for (int i = 0, length = invites.length(); i < length; ++i)
                {
                    com.briroto.android.api.Invite nativeInvite = invites.at(i);
                    // Invites of type 6 or in state 3 are marked visible, converted through the
                    // LiteTicket and sent as event 128 with the invite as the second detail. For
                    // example, a list of three invites with two matching produces two events.
                    if ((6 == nativeInvite.getType())
                            || (3 == nativeInvite.getState()))
                    {
                        nativeInvite.setVisible(true);
                        GInviteLite ivite = ticket.convert(nativeInvite);
                        briroto.eventsOccurred(briroto, 128, ticket, ivite);
                    }
                }
            }
            else if ((detail_code & 0x4000) != 0)
            {
                briroto.eventsOccurred(briroto, 512, ticket, null);
            }
            else if ((detail_code & 2) != 0)
            {
                briroto.eventsOccurred(briroto, 8, ticket, null);
            }
        }
    }
}
