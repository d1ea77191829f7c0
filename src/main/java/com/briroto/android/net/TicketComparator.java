package com.briroto.android.net;

import java.util.Comparator;

///
/// TicketComparator is a private interface for ordering tickets
///
interface TicketComparator extends Comparator<com.briroto.android.api.Ticket>
{
}
