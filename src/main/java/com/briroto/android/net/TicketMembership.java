package com.briroto.android.net;

import com.briroto.android.api.Member;
import com.briroto.android.api.Ticket;
import com.briroto.android.core.GArray;

/**
 * Membership entry wrapping a Member; the stored session is kept but getSession() derives the
 * ticket from the member.
 */
class TicketMembership extends GroupMembership
{
    public TicketMembership(Member ticket, Ticket session)
    {
        memberId = ticket.getId();
        this.ticket = ticket;
        this.session = session;
    }

    //================================================================================
    // GroupMembership methods
    //================================================================================

    @Override
    public Ticket getTicket()
    {
        Ticket session = null;
        // Group members resolve to the first ticket of their group session; null when no session
        // or no tickets.
        if (!ticket.hasTickets())
        {
            Participant groupMember = (Participant) ticket;
            Session memberSession = groupMember.getSession();
            if (null == memberSession)
            {
                session = null;
            }
            else
            {
                GArray<Ticket> tickets = memberSession.getTicketStore().getTickets();
                if (tickets.length() > 0)
                {
                    session = tickets.at(0);
                }
            }
        }
        else
        {
            // Non-group members must also be Participant or the cast throws.
            Participant memberTicket = (Participant) ticket;
            session = memberTicket.getTicket();
        }
        return session;
    }

    @Override
    public void setUser(Member ticket)
    {
        this.ticket = ticket;
    }

    @Override
    public void setTicket(Ticket session, long timeStamp)
    {
        this.session = session;
    }
}
