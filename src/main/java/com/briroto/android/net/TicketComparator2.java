/*
 * Marker comparator type for tickets; it declares no methods of its own.
 */
package com.briroto.android.net;

import com.briroto.android.api.Ticket;

import java.util.Comparator;

interface TicketComparator2 extends Comparator<Ticket>
{
}
