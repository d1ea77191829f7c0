/*
 * Holds the details of one calendar event as given to the constructor and turns it into an invite
 * ticket whose invites are the organizer followed by each attendee in order.
 */
package com.briroto.android.net;

import com.briroto.android.core.GArray;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.api.Invite;
import com.briroto.android.api.Ticket;

/**
 * Values are set once in the constructor and returned as stored; the attendee array is kept by
 * reference, so later changes to it show up here and in toTicket.
 */
class CalendarEventData implements TicketInfo
{
    public CalendarEventData(String title,
                             boolean allDay,
                             long startTime,
                             String location,
                             Invite inviteFrom,
                             GArray<Invite> invitesTo)
    {
        m_title = title;
        m_allDay = allDay;
        m_startTime = startTime;
        m_location = location;
        m_invitesFrom = inviteFrom;
        m_invitesTo = invitesTo;
    }

    @Override
    public String getTitle()
    {
        return m_title;
    }

    @Override
    public boolean isAllDay()
    {
        return m_allDay;
    }

    @Override
    public long getStartTime()
    {
        return m_startTime;
    }

    @Override
    public String getLocation()
    {
        return m_location;
    }

    @Override
    public Invite getOrganizer()
    {
        return m_invitesFrom;
    }

    @Override
    public GArray<Invite> getAttendees()
    {
        return m_invitesTo;
    }

    /**
     * Builds the ticket with BrirotoFactory.createInviteTicket from a 0 and the title, then adds
     * the organizer invite before walking the attendee array by index, so the ticket keeps the
     * organizer first and the attendees in array order. A null attendee array makes the length
     * call fail, so a non-null array is required.
     */
    @Override
    public Ticket toTicket()
    {
        //  Create basic ticket
        Ticket ticket = com.briroto.android.api.BrirotoFactory.createInviteTicket(0, m_title, null);

        //  Add the from-invite
        ticket.addInvite(m_invitesFrom);

        //  Add the to-invites
        int len = m_invitesTo.length();
        for (int ii=0; ii<len; ++ii)
        {
            ticket.addInvite(m_invitesTo.at(ii));
        }

        return ticket;
    }

    private String m_title;
    private boolean m_allDay;
    private long m_startTime;
    private String m_location;
    private Invite m_invitesFrom;
    private GArray<Invite> m_invitesTo;
}
