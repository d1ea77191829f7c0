/*
 * Sends the user's nickname to users/self/update and, on an "ok" reply, marks the user as tracking
 * and saves the session's member store. The nickname is captured at construction, so the URL and
 * the success check both use that snapshot.
 */
package com.briroto.android.net;

import com.briroto.android.hal.PhoneUtil;

/**
 *
 *  @private
 */
class UpdateNameRequest extends ResponseAdapter
{
    public UpdateNameRequest(Session context, Participant user)
    {
        _context = context;
        _user = user;
        _name = _user.getNickname();

        // construct the response objects
        _response = new UpdateNameResponse();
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

        // now add the update command
        command.append("users/self/update?name=");

        // An empty or null name leaves the query as name= with no value.
        if (!PhoneUtil.isEmpty(_name))
        {
            command.append(PhoneUtil.urlEncode(_name));
        }

        // if token is present, append it
        if (token != null)
        {
            // name= already opened the query, so the token is joined with '&'.
            command.append("&oauth_token=");
            command.append(token);
        }

        return command.toString();
    }

    @Override
    public boolean processResponse()
    {
        boolean success = false;

        // success or error
        if (_response.result.equals("ok"))
        {
            success = true;

            // If the nickname changed after this request was built, success is still reported but
            // the user is neither marked nor saved.
            if (PhoneUtil.isEqual(_name, _user.getNickname()))
            {
                _user.setTracking(true);

                // force a save to persist the updated user name
                MessageStore store = _context.getMembers();
                store.save();
            }
        }

        return success;
    }

    @Override
    public void cancel()
    {
        // construct the response objects
        _response = new UpdateNameResponse();
        response = _response;
    }

    //
    // INTERNALS
    //

    private Session _context;
    private Participant _user;
    private String _name;

    private UpdateNameResponse _response;
}
