/*
 * Pairs a ticket with its entries and passes both through unchanged; the stored VectorArray is
 * returned as the GArray of entries, so callers get that same list object.
 */
package com.briroto.android.net;

import com.briroto.android.api.Ticket;
import com.briroto.android.api.TicketEntry;
import com.briroto.android.api.TicketList;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.VectorArray;

class TicketListResult implements TicketList
{
	public TicketListResult(Ticket ticket, VectorArray<TicketEntry> results) {
		m_ticket = ticket;
		m_results = results;
	}

	@Override
	public Ticket getTicket()  { return m_ticket; }
	@Override
	public GArray<TicketEntry> getEntries() { return m_results; }

	private Ticket m_ticket;
	private VectorArray<TicketEntry> m_results;
}
