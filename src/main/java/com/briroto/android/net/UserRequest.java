/*
 * Fetches one user's profile and applies the parsed name and avatar URL to the Participant. The
 * member store is saved only when something changed. The UserResponse handler fills _response
 * during parsing, and processResponse reads it afterwards.
 */
package com.briroto.android.net;

import com.briroto.android.hal.PhoneUtil;

class UserRequest extends ResponseAdapter
{
    public UserRequest(Session context, Participant user)
    {
        _context = context;
        _user = user;
        // The id is captured once, so the URL keeps using it even if the participant changes
        // later.
        _userId = user.getId();

        _response = new UserResponse();
        response = _response;
    }

    /**
     * Swaps in a fresh response so values parsed before cancelling are not applied. The base field
     * response is repointed to the same object.
     */
    @Override
    public void cancel()
    {
        _response = new UserResponse();
        response = _response;
    }

    @Override
    public String buildUrl(String host, String params)
    {
        // With host "h/" and params "t", this yields scheme + "h/users/42?oauth_token=t". With
        // both null it yields just "users/42", the form the batch uses.
        StringBuilder sb = new StringBuilder(256);

        // secure or not, include the host api endpoint
        if (null != host)
        {
            sb.append(AppConstants.getSecureScheme());
            sb.append(host);
        }

        sb.append("users/");
        sb.append(_userId);

        // authentication is optional, add if passed in
        if (null != params)
        {
            sb.append("?oauth_token=");
            sb.append(params);
        }

        return sb.toString();
    }

    @Override
    public boolean processResponse()
    {
        // grab results
        boolean updated = false;
        boolean result = _response.result.equals("ok");
        if (result)
        {
            boolean fireUserUpdate = false;
            // Name changes raise the user event only after the avatar has been handled, so
            // listeners see both updates.
            if (!PhoneUtil.safeEquals(_response.name, _user.getNickname()))
            {
                _user.setNickname(_response.name);
                fireUserUpdate = true;
                updated = true;
            }

            // The participant's image must be a Destination for the URL to be read and set.
            Destination destination = (Destination)_user.getImage();
            String oldUrl = destination.getUrl();
            String newUrl = _response.avatar;
            // A new avatar URL resets the destination's state and raises an event on it,
            // presumably so it is fetched again.
            if (!PhoneUtil.safeEquals(newUrl, oldUrl))
            {
                // we have retrieved a new avatar url. update it and reset its state
                destination.setUrl(newUrl);
                destination.setState(0);
                destination.onEvent(_context, 7, 1, destination);
                updated = true;
            }
            if (fireUserUpdate)
            {
                _user.onEvent(_context, 3, 1, _user);
            }
            // The member store is saved once even when both the name and the avatar changed.
            if (updated)
            {
                MessageStore store = _context.getMembers();
                store.save();
            }
        }
        else if (_response.error.equals("user"))
        {
            // On a "user" error, an inactive participant is written back to the member store, and
            // the request still reports failure.
            if (!_user.isActive())
            {
                MessageStore store = _context.getMembers();
                store.updateMember(_user);
            }
        }
        return result;
    }

    private Session _context;
    private Participant _user;
    private String _userId;
    private UserResponse _response;
}
