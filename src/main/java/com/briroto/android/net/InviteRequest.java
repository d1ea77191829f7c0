/*
 * Request that fetches one invitation by id and applies the parsed result to the session. buildUrl
 * forms the address from the flags given at construction. InviteResponse parses the reply into one
 * of three payloads, and processResponse routes it to the matching handler. Each handler updates
 * the member or group stores and raises session or store events. The listener hears a success
 * event for an ok result and a failure event for an invite_code error.
 */
package com.briroto.android.net;

/**
 * View invitation.
 */
class InviteRequest extends ResponseAdapter
{
    public InviteRequest(Session session, String inviteId,
        com.briroto.android.api.GObservable listener,
        int flags, com.briroto.android.api.Invite callback)
    {
        m_session = session;
        m_inviteId = inviteId;
        // The numeric key derived from the id is stored on the resulting ticket or group alongside
        // the id string.
        m_inviteKey = CodeUtil.toLong(m_inviteId);
        m_listener = listener;
        m_successType = 2;
        m_successEvent = 1;
        m_failureEvent = 2;
        m_flags = flags;

        m_callback = callback;

        // Flag bit 0x0001 adds no_count=true and changes how ticket invites are handled. Bit
        // 0x0002 calls acceptMember on the inviting user when 0x0001 is clear. Bit 0x0004 sets the
        // next cursor to 1.
        m_noCount = ((m_flags & 0x0001) != 0);
        m_addToRoster = ((m_flags & 0x0002) != 0);

        m_nextCursor = 0;
        if((m_flags & 0x0004) != 0)
        {
            m_nextCursor = 1;
        }

        m_response = new InviteResponse();

        response = m_response;
    }

    @Override
    public String buildUrl(String server, String oauthToken)
    {
        // prevParam picks '?' for the first query parameter and '&' for later ones. Example:
        // server s/, id abc, flags 0x0005 and token t give the secure scheme followed by
        // s/invites/abc?no_count=true&next=1&oauth_token=t.
        boolean prevParam = false;

        StringBuilder url = new StringBuilder(256);
        // With a null server the result is a relative path starting at invites/.
        if(server != null)
        {
            url.append(AppConstants.getSecureScheme());
            url.append(server);
        }
        url.append("invites/");
        url.append(m_inviteId);

        if(m_noCount)
        {
            url.append("?no_count=true");
            prevParam = true;
        }

        if(0 != m_nextCursor)
        {
            url.append((prevParam) ? '&' : '?');
            url.append("next=");
            url.append(m_nextCursor);
            prevParam = true;
        }

        if(oauthToken != null)
        {
            url.append((prevParam) ? '&' : '?');
            url.append("oauth_token=");
            url.append(oauthToken);
            prevParam = true;
        }

        return url.toString();
    }

    @Override
    public boolean usesAgentHeader()
    {
        return true;
    }

    @Override
    public boolean processResponse()
    {
        boolean handled = false;
        if(m_response.result.equals("ok"))
        {
            if(null != m_response.ticketInvite)
            {
                handled = handleTicketInvite();
            }
            else if(null != m_response.groupInvite)
            {
                handled = handleGroupInvite();
            }
            else if(null != m_response.ticketRequest)
            {
                handled = handleTicketRequest();
            }
            // The success event is sent for every ok result, after whichever handler ran, and also
            // when none of the three payloads is present.
            if((m_listener != null) && (m_successEvent != 0))
            {
                m_listener.onEvent(m_session, m_successType, m_successEvent, m_inviteId);
            }
        }
        else if(m_response.error.equals("invite_code"))
        {
            handled = handleFailure();
        }
        else
        {
            // Any other error counts as handled and raises no listener event.
            handled = true;
        }

        return handled;
    }

    @Override
    public void cancel()
    {
        // A fresh response object replaces the parsed one, and the inherited response field is
        // pointed at it so both refer to the same object.
        m_response = new InviteResponse();
        response = m_response;
    }

    public com.briroto.android.api.Ticket getTicket()
    {
        // Valid only after a ticket invite was parsed; otherwise ticketInvite is null.
        return m_response.ticketInvite.ticketData;
    }

    protected boolean handleTicketInvite()
    {
        boolean handled = true;
        MessageStore store = m_session.getMembers();
        Participant user = m_response.ticketInvite.user;
        PrivateTicket invite = m_response.ticketInvite.ticketData;
        TicketList tickets = (TicketList)invite.getOwnerStats();
        // When the ticket's owner list holds points, the last pending point is added to the
        // inviting user before the user is stored.
        if(tickets.length() > 0)
        {
            com.briroto.android.core.LocationFix lastLocation = tickets.getPendingPoints().getLast();
            user.addPoint(lastLocation);
        }
        invite.setKeyAt(m_inviteId, m_inviteKey);
        Participant existingUser = store.addMember(user);
        // A null result from addMember skips the rest, but the invite is still reported as
        // handled.
        if(null != existingUser)
        {
            UserTicketContext context = new UserTicketContext(existingUser, invite, m_callback);
            if(m_noCount)
            {
                // With no_count set, the session event is raised only when the user does not yet
                // hold a ticket with this key.
                if(null == existingUser.getTicket(m_inviteKey))
                {
                    m_session.onEvent(m_session, 1, 4194304, context);
                }
            }
            else
            {
                store.findInvite(context);
                if(m_addToRoster)
                {
                    store.acceptMember(existingUser);
                }
            }
        }
        return handled;
    }

    protected boolean handleGroupInvite()
    {
        boolean handled = true;

        GroupResponseParser response = m_response.groupInvite;
        if(com.briroto.android.hal.PhoneUtil.isEmpty(response.m_id))
        {
            handled = handleFailure();
        }
        else
        {
            GroupStore ticketStore = m_session.getGroups();
            // A group is created only when neither a group nor a session with this id is already
            // known.
            if(null == ticketStore.findGroup(response.m_id))
            {
                if(null == ticketStore.findSession(response.m_id))
                {
                    Group group = new GroupImpl(false);
                    group.setStringValue(m_inviteId, m_inviteKey);
                    ticketStore.addGroup(group);
                    group.setId(response.m_id);
                    String phone = response.m_contact.getId();
                    if(!com.briroto.android.hal.PhoneUtil.isEmpty(phone))
                    {
                        // The contact's id becomes the id of a member that has no participant and
                        // no ticket.
                        Member participant = new GroupMembership(null, null);
                        participant.setMemberId(phone);
                        group.addMember(participant);
                    }
                    group.setState(3);
                    ticketStore.onEvent(m_session, 9, 2, group);
                }
            }
        }

        return handled;
    }

    protected boolean handleTicketRequest()
    {
        MessageStore store = m_session.getMembers();
        Participant user = m_response.ticketRequest.user;
        PrivateTicket ticket = m_response.ticketRequest.ticket;
        // The ticket gets the invite id as its url, and the session raises an event carrying the
        // user, the ticket and the callback; this path always reports the invite as handled.
        ticket.setUrl(m_inviteId);
        Participant existingUser = store.addMember(user);
        UserTicketContext context = new UserTicketContext(existingUser, ticket, m_callback);
        m_session.onEvent(m_session, 1, 8388608, context);
        return true;
    }

    protected boolean handleFailure()
    {
        if(m_listener != null)
        {
            m_listener.onEvent(m_session, m_successType, m_failureEvent, m_inviteId);
        }
        // Returns false so that processResponse reports the invite as not handled.
        return false;
    }

    protected Session m_session;
    protected String m_inviteId;
    private long m_inviteKey;
    private com.briroto.android.api.GObservable m_listener;
    protected int m_successType;
    protected int m_successEvent;
    protected int m_failureEvent;
    private int m_flags;

    private boolean m_noCount;
    private boolean m_addToRoster;
    protected long m_nextCursor;

    private com.briroto.android.api.Invite m_callback;

    protected InviteResponse m_response;
}
