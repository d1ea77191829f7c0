/*
 * Task that attaches a lite ticket to a new ticket under a fixed property key and adds the new
 * ticket to the session. If the task is cancelled instead, it fires the ticket event at the lite
 * client stored on the registry. Both paths drop their references to the lite ticket and the
 * registry afterwards.
 */
package com.briroto.android.net;

import com.briroto.android.api.Ticket;
import com.briroto.android.api.BrirotoClient;
import com.briroto.android.hal.Task;
import com.briroto.android.lite.GBrirotoLite;
import com.briroto.android.lite.GTicketLite;

/* package */ class TicketEventTask implements Task
{
    //=========================================================================
    // Private Fields
    //=========================================================================

    private BrirotoClient registry;
    private Ticket newTicket;
    private GTicketLite ticket;

    //=========================================================================
    // Constructor
    //=========================================================================

    public TicketEventTask(GTicketLite ticket, BrirotoClient parent, Ticket newTicket)
    {
        this.ticket = ticket;
        this.registry = parent;
        this.newTicket = newTicket;
    }

    //=========================================================================
    // Task Implementation
    //=========================================================================

    @Override
    public void execute()
    {
        // Attach the lite ticket to the new ticket before handing it to the registry
        newTicket.setValue(281474976714753L, ticket);

        // When the session refuses the ticket, the attached property is removed again so the
        // refused ticket does not keep the lite ticket.
        if (!((Session) registry).addTicket(newTicket)) {
            newTicket.removeValue(281474976714753L);
        }

        // After execute, a later onCancelled finds registry null, so fireTicketEvent does nothing.
        ticket = null;
        registry = null;
    }

    @Override
    public void onCancelled()
    {
        fireTicketEvent(ticket, registry);

        ticket = null;
        registry = null;
    }

    //=========================================================================
    // Class Helper Methods
    //=========================================================================

    // Fires the ticket event at the lite client stored on the registry, if any
    public static void fireTicketEvent(GTicketLite t, BrirotoClient l)
    {
        if (null != l) {
            // The same key used on tickets is read from the registry to find the lite client;
            // without one, no event is fired.
            GBrirotoLite parent = (GBrirotoLite)l.getValue(281474976714753L);

            if (null != parent) {
                parent.eventsOccurred(parent, 1024, t, null);
            }
        }
    }
}
