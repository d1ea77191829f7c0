/*
 * Supplies a ticket, a member and an invite; BrirotoClient.createTicket takes one as its source.
 */
package com.briroto.android.api;

import com.briroto.android.core.GCommon;

public interface PlaceholderSource extends GCommon {
    Ticket getTicket();
    Member getMember();
    Invite getInvite();
}
