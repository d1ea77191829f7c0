/*
 * Builds a create-request API call from a ticket. It uses a fixed path and a JSON body assembled
 * from the ticket's duration, expiry, message, destination and first invite. On a response it
 * updates the ticket before the base class finishes handling it.
 */
package com.briroto.android.net;

import com.briroto.android.api.GPlace;
import com.briroto.android.api.Invite;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.PhoneUtil;

/* package */ class CreateRequest extends SendInviteRequest
{
    //=========================================================================
    // Private Fields
    //=========================================================================

    private PrivateTicket ticket;

    //=========================================================================
    // Constructor
    //=========================================================================

    public CreateRequest(Session session, PrivateTicket ticket, PrivateInvite message)
    {
        m_listener = ticket;
        m_requestId = 4;
        m_successCode = 131072;
        m_altSuccessCode = 262144;
        m_failureCode = 524288;

        this.m_invite = message;
        this.m_session = session;
        m_text = message.getMessage();
        this.ticket = ticket;

        // prepare runs last so that it sees the listener, codes, invite, session and text already
        // assigned.
        prepare();
    }

    @Override
    public void appendExtras(
        StringBuilder builder)
    {
        builder.append("users/self/create_request");
    }

    @Override
    public String buildBody()
    {
        StringBuilder builder = new StringBuilder(256);

        // Example: duration 60, expiry 0, message "hi", no destination and no invites give
        // {"duration":60,"message":"hi"}.
        builder.append("{\"duration\":");
        // getFlags() gives the stored duration, not one derived from start and expire times.
        builder.append(ticket.getFlags());

        long ms = ticket.getExpireTime();

        // An expiry of 0 leaves end_time out of the body entirely.
        if (0 != ms) {
            builder.append(",\"end_time\":");
            builder.append(ms);
        }

        String message = ticket.getMessage();

        // Strings are JSON-escaped before quoting; empty or missing ones are left out rather than
        // sent as "".
        if (!PhoneUtil.isEmpty(message)) {
            builder.append(",\"message\":\"");
            builder.append(PhoneUtil.escapeJson(message));
            builder.append('"');
        }

        GPlace place = ticket.getDestination();

        // The destination object is written only when the place has a location, and its name is
        // optional inside it.
        if ((null != place) && place.hasLocation()) {
            builder.append(",\"destination\":{\"lat\":");
            builder.append(place.getLatitude());
            builder.append(",\"lng\":");
            builder.append(place.getLongitude());

            String name = place.getName();

            if (!PhoneUtil.isEmpty(name)) {
                builder.append(",\"name\":\"");
                builder.append(PhoneUtil.escapeJson(name));
                builder.append('"');
            }

            builder.append('}');
        }

        GArray<Invite> recipients = ticket.getInvites();

        // Only the first invite is sent as the recipient; any further invites on the ticket are
        // not included.
        if (recipients.length() > 0) {
            Invite invite = recipients.at(0);

            builder.append(",\"recipient\":{\"type\":\"");
            builder.append(InviteRecord.typeToName(invite.getType()));
            builder.append("\",\"address\":\"");
            builder.append(PhoneUtil.escapeJson(invite.getAddress()));
            builder.append('"');

            String name = invite.getName();

            if (!PhoneUtil.isEmpty(name)) {
                builder.append(",\"name\":\"");
                builder.append(PhoneUtil.escapeJson(name));
                builder.append('"');
            }

            builder.append('}');
        }

        builder.append('}');

        return builder.toString();
    }

    @Override
    public boolean processResponse()
    {
        // The ticket's events are cleared and the invite is added as a member before the base
        // class processes the response and supplies the result.
        ticket.clearEvents();
        ticket.addMember(m_invite);

        return super.processResponse();
    }
}
