/*
 * A GTicketLite that also converts api Invite objects into GInviteLite objects and returns an api
 * Ticket through getShare.
 */
package com.briroto.android.net;

import com.briroto.android.lite.GInviteLite;
import com.briroto.android.lite.GTicketLite;

interface LiteTicket extends GTicketLite, Converter<com.briroto.android.api.Invite, GInviteLite>
{
    com.briroto.android.api.Ticket getShare();
}
