/*
 * Holds a member and a ticket entry as given and returns them through the Sharing getters; it has
 * no setters and checks neither value for null.
 */
package com.briroto.android.net;

import com.briroto.android.api.Member;
import com.briroto.android.api.TicketEntry;

/**
 *
 *  @private
 */
class UserHandle implements Sharing
{
    public UserHandle(Member user, TicketEntry history)
    {
        _user = user;
        _history = history;
    }

    @Override
    public Member getSharing()
    {
        return _user;
    }

    @Override
    public TicketEntry getHistory()
    {
        return _history;
    }

    private Member _user;
    private TicketEntry _history;
}
