/*
 * Builds the request for the current user's ticket list and applies a successful reply. The
 * constructor creates a FetchTicketsResponse and publishes it through the inherited response field
 * so the parser fills it. processResponse then hands the parsed tickets and the latest activity
 * time to the session's ticket store. cancel swaps in a fresh response so a later attempt does not
 * reuse partly parsed data.
 */
package com.briroto.android.net;

/**
 *
 *  @private
 */
class FetchTicketsRequest extends ResponseAdapter
{
    public FetchTicketsRequest(Session context, boolean active, boolean invites)
    {
        _context = context;
        _active = active;
        _invites = invites;
        // Tracking is read once here, so a change to the session setting after construction does
        // not alter this request's URL.
        _siblings = _context.isTrackingEnabled();

        _response = new FetchTicketsResponse();
        response = _response;
    }

    @Override
    public String buildUrl(String host, String token)
    {
        // form the command
        StringBuilder command = new StringBuilder(256);

        if (host != null)
        {
            command.append(AppConstants.getSecureScheme());
            command.append(host);
        }

        // tracks whether a query argument has been added
        boolean hasArgs = false;

        // hasArgs picks '?' for the first query argument and '&' for the rest; for example invites
        // on, _active false, no siblings and token t give
        // users/self/tickets?invites=true&properties=true&state=active&oauth_token=t.
        command.append("users/self/tickets");

        if (_invites)
        {
            command.append("?invites=true&properties=true");
            hasArgs = true;
        }

        if (!_active)
        {
            // only process active tickets
            command.append(hasArgs ? '&' : '?');
            command.append("state=active");
            hasArgs = true;
        }

        if (_siblings)
        {
            command.append(hasArgs ? '&' : '?');
            command.append("siblings=true");
            hasArgs = true;
        }

        // if token is present, append it
        if (token != null)
        {
            command.append(hasArgs ? '&' : '?');
            command.append("oauth_token=");
            command.append(token);
        }

        return command.toString();
    }

    @Override
    public boolean processResponse()
    {
        // result is dereferenced, so the parse must have set it before this runs; any value other
        // than "ok" leaves the ticket store untouched and reports failure.
        boolean success = false;

        // success or error
        if (_response.result.equals("ok"))
        {
            success = true;

            // hand over the tickets and the latest time
            TicketStore ticketStore = _context.getTicketStore();
            ticketStore.syncTickets(_response.tickets, _response.latestTime);

            _context.getServerPost().setBatchSize(128);
        }

        return success;
    }

    @Override
    public void cancel()
    {
        // construct the response objects
        _response = new FetchTicketsResponse();
        response = _response;
    }

    //
    // INTERNALS
    //

    private Session _context;
    private boolean _active;
    private boolean _invites;
    private boolean _siblings;

    private FetchTicketsResponse _response;
}
