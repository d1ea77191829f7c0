/*
 * Asks the server to update a ticket's duration and applies the reply to the ticket. The duration
 * comes from the ticket's flags at construction and is sent in the URL. On ok, non-zero start and
 * end times are copied to the ticket and events go to the ticket and the session. On a ticket_id
 * error, the ticket's active time is set to one before the session's current time.
 */
package com.briroto.android.net;

class TicketUpdateRequest extends ResponseAdapter
{
    /**
     * @constructor
     * @param session
     * the session the ticket is created for
     *
     * @param ticket
     * the ticket to update
     */
    public TicketUpdateRequest(Session session, PrivateTicket ticket)
    {
        mSession = session;
        mTicket = ticket;
        mTicketId = mTicket.getId();
        // The duration is read once here; buildUrl sends this value.
        mDuration = mTicket.getFlags();

        mResponse = new TicketUpdateResponse();
        response = mResponse;
    }

    // ResponseAdapter method
    @Override public String buildUrl(String publicId, String privateId)
    {
        StringBuilder sb = new StringBuilder(256);
        if (publicId != null)
        {
            sb.append(AppConstants.getSecureScheme());
            sb.append(publicId);
        }
        sb.append("tickets/");
        // A null id is sent as 0. Example: duration 30 gives tickets/0/update?duration=30, or
        // tickets/abc/update?duration=30 for id abc.
        if (mTicketId == null)
        {
            sb.append("0");
        }
        else
        {
            sb.append(mTicketId);
        }
        sb.append("/update?duration=");
        sb.append(mDuration);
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
        boolean handled = true;
        if (mResponse.result.equals("ok"))
        {
            // A zero start or end time, including one left at its default because the reply lacked
            // it, leaves the ticket unchanged.
            if (0 != mResponse.startTime)
            {
                mTicket.setStartTime(mResponse.startTime);
            }
            if (0 != mResponse.endTime)
            {
                mTicket.setActiveFlag(mResponse.endTime, true);
            }
            mTicket.onEvent(mSession, 4, 16, mTicket);
            mSession.onEvent(mSession, 1, 524288, mTicket);
        }
        else if (mResponse.error.equals("ticket_id"))
        {
            // Passes a time one unit before the session's current time.
            mTicket.setActiveFlag(mSession.getTime() - 1, true);
        }
        else
        {
            // Any other error is reported as unhandled.
            handled = false;
        }

        return handled;
    }

    // ResponseAdapter method
    @Override public void cancel()
    {
        mResponse = new TicketUpdateResponse();
        response = mResponse;
    }

    // -----------------------------------------------------------------------
    // Private Data
    // -----------------------------------------------------------------------

    private Session mSession;
    private PrivateTicket mTicket;
    private String mTicketId;
    private int mDuration;
    private TicketUpdateResponse mResponse;
}
