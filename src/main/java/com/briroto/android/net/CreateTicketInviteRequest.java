/*
 * Sends an invite for an existing ticket. The constructor copies the ticket's ids and message into
 * the request state and then calls prepare. appendExtras adds the tickets/<id>/create_invite path,
 * and appendFooter adds an optional request_id. onSuccess updates the ticket store's view time
 * from the invite's created time, and for invite type 7 it also adds the invite as a contact once
 * session history is restored.
 */
package com.briroto.android.net;

import com.briroto.android.hal.PhoneUtil;

class CreateTicketInviteRequest extends SendInviteRequest
{
    private PrivateTicket ticket;
    private String ticketShortId;
    private String ticketId;

    /**
     * Sets up the request.
     */
    public CreateTicketInviteRequest(PrivateTicket listener, PrivateInvite invite, Session session) {
        m_listener = listener;
        m_requestId = 4;
        m_successCode = 4096;
        m_altSuccessCode = 8192;
        m_failureCode = 65536;
        m_invite = invite;
        this.m_session = session;
        this.ticketShortId = listener.getShortId();
        this.ticketId = listener.getId();
        m_text = listener.getMessage();
        this.ticket = listener;
        prepare();
    }

    /**
     * append the ticket id to the url
     */
    @Override
    public void appendExtras(StringBuilder sb) {
        sb.append("tickets/");
        sb.append(this.ticketId);
        sb.append("/create_invite");
    }

    /**
     * append the request id to the end of the url
     */
    @Override
    public void appendFooter(StringBuilder sb) {
        // The short id is read once in the constructor. When it is null or empty the footer is
        // left unchanged, so the URL carries no request_id parameter.
        if (!PhoneUtil.isEmpty(this.ticketShortId)) {
            sb.append("&request_id=");
            sb.append(this.ticketShortId);
        }
    }

    @Override
    public void onSuccess() {
        ((TicketStore)this.m_session.getTicketStore()).updateViewTime(this.m_invite.getCreatedTime(), false);
        if (7 == this.m_inviteType && this.m_session.isHistoryRestored()) {
           this.m_session.getContactStore().addContact(this.m_invite);
        }
    }
}
