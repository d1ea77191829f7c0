/*
 * Asks the server to create a ticket for the user and then reconciles the reply into the local
 * ticket. The constructor captures the duration from the ticket's flags, along with its source,
 * and buildUrl turns both into the create_ticket query. On success, processResponse copies the
 * server's id, times, item and fields into the local ticket and records its duration in the ticket
 * store. On failure it fires an event and drops the ticket from the store's list. cancel swaps in
 * a fresh empty TicketResponse.
 */
package com.briroto.android.net;

import com.briroto.android.hal.PhoneUtil;

class CreateTicketRequest extends ResponseAdapter
{
    public CreateTicketRequest(Session platform, PrivateTicket ticket) {
        m_platform = platform;
        m_ticket   = ticket;
        m_duration = ticket.getFlags();
        m_source   = ticket.getSource();

        TicketResponse response = new TicketResponse();
        m_response = response;
        this.response = response;
    }

    @Override
    public boolean processResponse() {
        boolean success = false;
        TicketResponse response = m_response;
        if (response.result.equals("ok")   &&
            response.ticketInfo != null    &&
            !PhoneUtil.isEmpty(response.ticketInfo.ticket.getId())) {

            PrivateTicket ticket = response.ticketInfo.ticket;
            // The flags are read before merge, so the store receives the duration the ticket had
            // before the server data was merged in.
            int flags = m_ticket.getFlags();
            m_ticket.setTitle(ticket.getId());
            m_ticket.setStartTime(ticket.getStartTime());
            m_ticket.setActiveFlag(ticket.getExpireTime(), true);
            m_ticket.addListener(ticket.getItem());
            m_ticket.merge(ticket);
            m_platform.getTicketStore().setTicketDuration(m_ticket, flags);
            success = true;
        } else {
            m_ticket.hasFlag(1024);
            m_ticket.onEvent(m_platform, 4, 1048576, m_ticket);
            m_platform.getTicketStore().removeTicketFromList(m_ticket);
        }
        return success;
    }

    @Override
    public boolean usesAgentHeader() {
        return true;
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

        builder.append("users/self/create_ticket?properties=true&duration=");
        builder.append(m_duration);

        if (!PhoneUtil.isEmpty(m_source)) {
            builder.append("&source=");
            // When the source is longer than 8 characters it is shortened with
            // PhoneUtil.substring(..., 0, 8) before URL encoding. The shortened value also
            // replaces m_source, so later calls see the cut value.
            if (m_source.length() > 8) {
                m_source = PhoneUtil.substring(m_source, 0, 8);
            }
            builder.append(PhoneUtil.urlEncode(m_source));
        }
        if (conversionKey != null) {
            builder.append("&oauth_token=");
            builder.append(conversionKey);
        }

        return builder.toString();
    }

    private Session  m_platform;
    private PrivateTicket   m_ticket;
    private String  m_source;
    private TicketResponse m_response;
    private int     m_duration;
}
