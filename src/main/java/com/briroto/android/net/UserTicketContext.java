/*
 * Bundles a member, a ticket and an invite behind the PlaceholderSource getters, returning each
 * reference exactly as passed to the constructor with no checks or copies.
 */
package com.briroto.android.net;

import com.briroto.android.api.Invite;
import com.briroto.android.api.Member;
import com.briroto.android.api.PlaceholderSource;
import com.briroto.android.api.Ticket;

/**
 *
 *  @private
 */
class UserTicketContext implements PlaceholderSource
{
    public UserTicketContext(Member user, Ticket ticket, Invite invite)
    {
        _user = user;
        _ticket = ticket;
        _invite = invite;
    }

    @Override
    public Member getMember()
    {
        return _user;
    }

    @Override
    public Ticket getTicket()
    {
        return _ticket;
    }

    @Override
    public Invite getInvite()
    {
        return _invite;
    }

    private Ticket _ticket;
    private Member _user;
    private Invite _invite;
}
