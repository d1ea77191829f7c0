/*
 * Adds a failure step to the ticket sync task. When the inherited m_nextCursor is zero it adds
 * m_job to m_group; otherwise it calls m_ticket.hasFlag(64). It returns false in both cases.
 */
package com.briroto.android.net;

class ConditionalRequest extends TicketSyncTask
{
    public ConditionalRequest(Session session, Group group, Member job, Participant member, PrivateTicket dispatcher)
    {
        super(session, member, dispatcher);
        m_group = group;
        m_job = job;
    }

    @Override
    protected boolean handleFailure()
    {
        if (0L == m_nextCursor)
        {
            m_group.addMember(m_job);
        }
        else
        {
            m_ticket.hasFlag(64);
        }
        return false;
    }

    protected Group m_group;
    protected Member m_job;
}
