/*
 * Pairs a Member with a TicketEntry history; InviteListener extends a different Sharing type from
 * the api package.
 */
package com.briroto.android.net;

import com.briroto.android.api.Member;
import com.briroto.android.api.TicketEntry;
import com.briroto.android.core.GCommon;

public interface Sharing extends GCommon
{
    Member getSharing();
    TicketEntry getHistory();
}
