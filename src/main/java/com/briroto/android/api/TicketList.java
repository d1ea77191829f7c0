/*
 * Pairs a ticket with the array of its TicketEntry records.
 */
package com.briroto.android.api;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;

public interface TicketList extends GCommon {
    Ticket getTicket();
    GArray<TicketEntry> getEntries();
}
