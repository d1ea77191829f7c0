package com.briroto.android.net;

import com.briroto.android.api.Invite;
import com.briroto.android.api.Ticket;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;

/**
 * Class for holding ticket data.
 */
public interface TicketInfo extends GCommon
{
    /**
     * Ticket this entry describes.
     */
    Ticket getTicket();

    boolean isExpired();

    Invite getInvite();

    GArray<Invite> getInvites();

    String getLocation();

    long getStartTime();

    String getTitle();
}
