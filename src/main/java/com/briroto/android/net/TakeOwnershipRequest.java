/*
 * Asks the server to give ownership of a ticket to this user, and refreshes the local ticket from
 * the reply, including its properties and invites. On "ok", processResponse copies the returned
 * ticket in. If the ticket is then active, it refreshes the window when an "eta" data entry
 * exists, updates the store's view time with the reply's latest activity time, queues a report and
 * calls isReady. If the ticket is not active, it raises an event instead.
 */
package com.briroto.android.net;

import com.briroto.android.hal.PhoneUtil;

class TakeOwnershipRequest extends ResponseAdapter
{
    public TakeOwnershipRequest(Session platform, PrivateTicket ticket) {
        m_platform = platform;
        m_ticket   = ticket;
        // The id is captured once here, and buildUrl uses this stored value rather than reading
        // the ticket again.
        m_ticketId = ticket.getId();

        TicketResponse response = new TicketResponse();
        m_response = response;
        this.response = response;
    }

    @Override
    public boolean processResponse() {
        boolean success;
        TicketResponse response = m_response;
        if (response.result.equals("ok")) {
            m_ticket.copyFrom(response.ticketInfo.ticket, m_platform, true, true);

            // See if the ticket is live.
            if (m_ticket.isActive()) {
                if (m_ticket.getData(0, PhoneUtil.wrap("eta")) != null) {
                    m_ticket.updateWindow(0, 0, null);
                }

                TicketStore tickets = m_platform.getTicketStore();
                tickets.updateViewTime(response.ticketInfo.latestActivityTime, true);

                m_ticket.queueReport();
                m_platform.isReady();
            } else {
                m_ticket.onEvent(m_platform, 4, 16777216, m_ticket);
            }
            success  = true;
        } else {
            success = false;
        }
        return success;
    }

    @Override
    public void cancel() {
        TicketResponse response = new TicketResponse();
        m_response = response;
        this.response = response;
    }

    @Override
    public String buildUrl(String baseUrl, String conversionKey) {
        StringBuilder builder = new StringBuilder(256);
        if (baseUrl != null) {
            builder.append(AppConstants.getSecureScheme());
            builder.append(baseUrl);
        }

        builder.append("tickets/");
        builder.append(m_ticketId);
        builder.append("/take_ownership?properties=true&invites=true");
        if (conversionKey != null) {
            builder.append("&oauth_token=");
            builder.append(conversionKey);
        }

        return builder.toString();
    }

    private Session  m_platform;
    private PrivateTicket   m_ticket;
    private String  m_ticketId;
    private TicketResponse m_response;
}
