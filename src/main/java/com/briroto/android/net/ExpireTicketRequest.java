/*
 * Asks the server to expire a ticket at tickets/<id>/expire and applies the reply to the local
 * ticket. On an "ok" result, processResponse passes the server's end_time to setActiveFlag. On
 * failure it calls hasFlag(2048) and raises an event on the platform. cancel replaces the response
 * with a fresh ExpireTicketResponse.
 */
package com.briroto.android.net;

class ExpireTicketRequest extends ResponseAdapter
{
    public ExpireTicketRequest(Session platform, com.briroto.android.api.Ticket ticket) {
        m_platform = platform;
        m_ticket   = (PrivateTicket)ticket;

        ExpireTicketResponse response = new ExpireTicketResponse();
        m_response = response;
        this.response = response;
    }

    @Override
    public boolean processResponse() {
        boolean success;
        ExpireTicketResponse response = m_response;
        if (response.result.equals("ok")) {
            long endTime = response.endTime;
            // endTime stays 0 when the reply has no end_time field. In that case setActiveFlag is
            // skipped and the ticket keeps its current value.
            if (endTime != 0) {
                m_ticket.setActiveFlag(endTime, true);
            }
            success = true;
        } else {
            m_ticket.hasFlag(2048);
            m_platform.onEvent(m_platform, 4, 1048576, m_ticket);
            success = false;
        }
        return success;
    }

    @Override
    public void cancel() {
        ExpireTicketResponse response = new ExpireTicketResponse();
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
        builder.append(m_ticket.getId());
        builder.append("/expire");
        if (conversionKey != null) {
            builder.append("?oauth_token=");
            builder.append(conversionKey);
        }

        return builder.toString();
    }

    private Session m_platform;
    private PrivateTicket m_ticket;
    private ExpireTicketResponse m_response;
}
