package com.briroto.android.net;

import com.briroto.android.api.MemberEntry;
import com.briroto.android.api.Ticket;

/**
 * Concrete implementation of EntryComparator.  The local user is listed first,
 * then entries are ordered by session state and start time.
 * 
 */
public class EntryOrderComparator implements EntryComparator {

	@Override public int compare(Object left, Object right) {
		return compareEntries((MemberEntry)left, (MemberEntry)right);
	}

	public int compareEntries(MemberEntry left, MemberEntry right) {
		// Check the user itself first
		if (null != left.getTicket() && left.getTicket().isOutgoing()) {
			return -1;
		} else if (null != right.getTicket() && right.getTicket().isOutgoing()) {
			return 1;
		}
		
		// Otherwise, handle things at the session level
		Ticket ticketLeft = left.getTicket();
		Ticket ticketRight = right.getTicket();

		// If both sessions are null, things are "equal". Otherwise if left
		// is null, the right entry wins, and if right is null, left wins.
		if (null == ticketLeft) {
			return (null == ticketRight ? 0 : 1);
		} else if (null == ticketRight) {
			return -1;
		}

		// Sessions in state 16 come first
		boolean leftFirst = 16 == ticketLeft.getState();
		boolean rightFirst = 16 == ticketRight.getState();
		if (leftFirst != rightFirst) {
			return (leftFirst ? -1 : 1);
		}

		// Use the start time as the final indicator, latest first.
		long startLeft = ticketLeft.getStartTime();
		long startRight = ticketRight.getStartTime();
		// Newer start times sort first, e.g. 200 before 100.
		return (startLeft > startRight ? -1 : (startLeft < startRight ? 1 : 0));
	}

}
