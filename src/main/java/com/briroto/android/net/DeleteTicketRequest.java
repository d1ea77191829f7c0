/*
 * Asks the server to delete a ticket at tickets/<id>/delete and applies the outcome locally. The
 * constructor calls hasFlag(128) on the ticket before any request is sent. On an "ok" result,
 * processResponse calls hasFlag(256) and removes the ticket from the store's list. On any other
 * result it calls hasFlag(4096) and raises an event on the platform. cancel replaces the response
 * with a fresh one.
 */
package com.briroto.android.net;

class DeleteTicketRequest extends ResponseAdapter
{
    public DeleteTicketRequest(Session platform, com.briroto.android.api.Ticket ticket) {
        m_platform = platform;
        m_ticket   = (PrivateTicket)ticket;

        m_ticket.hasFlag(128);

        DeleteTicketResponse response = new DeleteTicketResponse();
        m_response = response;
        this.response = response;
    }

    @Override
    public boolean processResponse() {
        boolean success;
        DeleteTicketResponse response = m_response;
        if (response.result.equals("ok")) {
            m_ticket.hasFlag(256);
            // A ticket with no session is not removed from the store's list, although the call
            // still counts as a success.
            if (m_ticket.getSession() != null) {
                m_platform.getTicketStore().removeTicketFromList(m_ticket);
            }
            success = true;
        } else {
            m_ticket.hasFlag(4096);
            m_platform.onEvent(m_platform, 4, 1048576, m_ticket);
            success = false;
        }
        return success;
    }

    @Override
    public void cancel() {
        DeleteTicketResponse response = new DeleteTicketResponse();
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
        builder.append("/delete");
        if (conversionKey != null) {
            builder.append("?oauth_token=");
            builder.append(conversionKey);
        }

        return builder.toString();
    }

    private Session          m_platform;
    private PrivateTicket         m_ticket;
    private DeleteTicketResponse m_response;
}
