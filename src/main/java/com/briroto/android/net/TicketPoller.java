package com.briroto.android.net;

import com.briroto.android.api.Invite;
import com.briroto.android.api.Ticket;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.Clock;
import com.briroto.android.hal.PhoneUtil;

/**
 * Checks to see if local status of any pending ticket has changed
 * on the server.
 */
class TicketPoller implements Runnable
{
    public TicketPoller(Session session) { m_session = session; }

    @Override
    public void run() {
        // Don't run if it's not started
        if (m_session.isStarted()) {
            // Run through list and try to upate each one
            long now = Clock.getTime();
            GArray<Ticket> tickets = m_session.getTicketStore().getTickets();
            int count = tickets.length();
            for (int i=0; i<count; ++i) {
                // Pull off the ticket
                Ticket ticket = tickets.at(i);

                // Only tickets in state 16 are refreshed
                if (16 == ticket.getState()) {
                    // Look through invites to see if they've launched
                    GArray<Invite> invites = ticket.getInvites();
                    int itemCount = invites.length();
                    for (int j=0; j<itemCount; ++j) {
                        // Pull off invite
                        PrivateInvite inviteMessage = (PrivateInvite) invites.at(j);

                        // Refresh item
                        inviteMessage.startSending();
                    }
                }
            }

            // Post off a repeat return
            m_session.getScheduler().postDelayed(PhoneUtil.wrap(this), 5000L);
        }
    }

    private Session m_session;
}
