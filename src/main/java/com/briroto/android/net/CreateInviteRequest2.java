package com.briroto.android.net;

import com.briroto.android.hal.PhoneUtil;

class CreateInviteRequest2 extends SendInviteRequest
{
    private PrivateTicket ticket;
    private String requestId2;
    private String ticketId;

    /**
     * Sets up the request.
     */
    public CreateInviteRequest2(PrivateTicket listener, Message2 invite, Session session) {
        // Fields must all be set before prepare() runs, which is called last.
        this.listener = listener;
        requestId = 4;
        successCode = 4096;
        altSuccessCode = 8192;
        failureCode = 65536;
        this.invite = invite;
        this.session = session;
        // The request id is taken from the ticket's code and is only added to the URL when
        // non-empty.
        this.requestId2 = listener.getShortId();
        this.ticketId = listener.getId();
        this.text = listener.getMessage();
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
        if (!PhoneUtil.isEmpty(this.requestId2)) {
            sb.append("&request_id=");
            sb.append(this.requestId2);
        }
    }

    @Override
    public void onSuccess() {
        ((TicketStore)this.session.getTicketManager()).updateLatestActivity(this.invite.getCreatedTime(), false);
        // The recipient is recorded in history only for invite type 7 and when history is enabled
        // in settings.
        if (7 == this.inviteType && this.session.getSettings().isRecipientHistoryEnabled()) {
           this.session.getRecipientHistory().addRecipient(this.address);
        }
    }
}
