package com.briroto.android.net;

import com.briroto.android.api.Invite;
import com.briroto.android.api.Member;
import com.briroto.android.api.Ticket;

/**
 * Container class that encapsulates a member and any session for 
 * that member on a given ticket. 
 * 
 */
class GroupMembership implements com.briroto.android.net.Member {
	public GroupMembership() {
		// Nothing to do
	}
	
	/**
	 * The member starts sharing as soon as it is attached.
	 */
	public GroupMembership(Member member,Ticket ticket) {
		this.ticket = member;
		session = ticket;
		if (null != this.ticket) {
			((Participant)this.ticket).startSharing();
		}
	}
	
	@Override public Member getMember() {
		return ticket;
	}
	
	@Override public Ticket getTicket() {
		return session;
	}
	
	@Override public Invite getInvite() {
		return null;
	}

	/**
	 * Sets the encoded member id for the given member.
	 * 
	 * @param  memberId  Encoded member id for the group member
	 */
	@Override public void setMemberId(String memberId) {
		this.memberId = memberId;
	}

	/**
	 * Returns the encoded member id for the given member.
	 * 
	 * @return  Encoded member id for the group member
	 */
	@Override public String getMemberId() {
		return memberId;
	}

	/**
	 * Sets the invite code for the given member.
	 * 
	 * @param  inviteCode  The invite code associated with the member
	 */
	@Override public void setInviteCode(String inviteCode) {
		this.inviteCode = inviteCode;
	}

	/**
	 * Returns the invite code for the given member.
	 * 
	 * @return The invite code associated with the member
	 */
	@Override public String getInviteCode() {
		return inviteCode;
	}

	/**
	 * Sets the member ticket for this member.
	 * 
	 * @param  member  Member ticket for the group member
	 */
	@Override public void setUser(Member member) {
		// Sharing stops on the old member before it is replaced, so each member shares only while
		// attached.
		if (ticket != null) {
			((Participant)ticket).stopSharing();
		}
		ticket = member;
		if (ticket != null) {
			((Participant)ticket).startSharing();
		}
	}

	/**
	 * Sets an ETA session ticket for the given member on the parent ticket.
	 * 
	 * @param  session  Session ticket for the group member
	 * @param  when     When that session started
	 */
	@Override public void setTicket(Ticket session,long when) {
		// Obliterate any previous listeners
		if(this.session != null && this.ticket != null) {
			Participant parent = (Participant)ticket;
			// Unless the member is the local user, detach the old session
			// from it.
			if(!parent.isMe()) {
				this.session.removeAllListeners();
				parent.removeTicket((PrivateTicket)this.session);
			}
		}

		// Copy anything already on the old ticket
		if(session != null && this.session != null) {
			TicketList dest = (TicketList)session.getOwnerStats();
			TicketList source = (TicketList)(this.session.getOwnerStats());
			dest.setStatusAt(source, when);
		}

		// Set last so the old session is still reachable for the detach and copy above.
		this.session = session;
	}

	// Immutable data
	protected String inviteCode;

	// Private data
	protected String memberId;
	protected Member ticket;
	protected Ticket session;
}
