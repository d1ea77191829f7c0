/*
 * Fetches one ticket by id, with properties and invites, and merges the reply into the session's
 * ticket store. The constructor places a TicketResponse in the inherited response field.
 * processResponse then does one of three things: it updates a ticket already stored, adds the
 * fetched one when caching was asked for, or removes the stored ticket when the server reports a
 * ticket_id error.
 */
package com.briroto.android.net;

class TicketFetchRequest extends ResponseAdapter
{
    /**
     * @constructor
     * @param session
     * the session the ticket will belong after load
     *
     * @param ticket
     * the ticket to fetch
     */
    public TicketFetchRequest(Session session, PrivateTicket ticket, boolean cacheTicket)
    {
        mSession = session;
        mTicket = ticket;
        mCacheTicket = cacheTicket;
        // The id is taken once here, and buildUrl and processResponse keep using it after mTicket
        // is replaced.
        mTicketId = mTicket.getId();

        mResponse = new TicketResponse();
        // processResponse reads mResponse, so both fields are set together, here and in cancel.
        response = mResponse;
    }

    // ResponseAdapter method
    @Override public String buildUrl(String publicId, String privateId)
    {
        StringBuilder sb = new StringBuilder(256);
        // Without publicId the URL starts at tickets/, and without privateId no token is added.
        // Example: id 42, both null, gives tickets/42?properties=true&invites=true.
        if (publicId != null)
        {
            sb.append(AppConstants.getSecureScheme());
            sb.append(publicId);
        }
        sb.append("tickets/");
        sb.append(mTicketId);
        sb.append("?properties=true&invites=true");
        if (privateId != null)
        {
            sb.append("&oauth_token=");
            sb.append(privateId);
        }

        return sb.toString();
    }

    // ResponseAdapter method
    @Override public boolean processResponse()
    {
        if (mResponse.result.equals("ok"))
        {
            TicketStore ticketStore = mSession.getTicketStore();
            mTicket = (PrivateTicket)ticketStore.findTicket(mTicketId);

            // A ticket already in the store is updated in place by copyFrom. Otherwise the parsed
            // ticket is used, and it is added to the store only when mCacheTicket is set.
            if (null == mTicket)
            {
                mTicket = mResponse.ticketInfo.ticket;
                if (mCacheTicket)
                {
                    ticketStore.addTicket(mTicket);
                }
            }
            else
            {
                mTicket.copyFrom(mResponse.ticketInfo.ticket, mSession, true, true);
            }
        }
        else if (mResponse.error.equals("ticket_id"))
        {
            TicketStore ticketStore = mSession.getTicketStore();
            // On a ticket_id error the stored copy, if any, is removed from the list.
            PrivateTicket ticket = (PrivateTicket)ticketStore.findTicket(mTicketId);
            if (null != ticket)
            {
                ticketStore.removeTicketFromList(ticket);
            }
        }
        else
        {
            // some unknown error
            return false;
        }
        // Both handled cases return true; any other error returns false.
        return true;
    }

    // ResponseAdapter method
    @Override public void cancel()
    {
        // Replaces the response with a fresh one, keeping mResponse and response in step.
        mResponse = new TicketResponse();
        response = mResponse;
    }

    // -----------------------------------------------------------------------
    // Private Data
    // -----------------------------------------------------------------------

    private Session mSession;
    private PrivateTicket mTicket;
    private boolean mCacheTicket;
    private String mTicketId;
    private TicketResponse mResponse;
}
