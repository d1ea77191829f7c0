package com.briroto.android.net;

import com.briroto.android.api.Invite;
import com.briroto.android.api.InviteTarget;

/**
 * Basic implementation of InviteTarget, used strictly to implement immutable 
 * (value, kind) pairs.
 * 
 */
class InviteTargetImpl implements InviteTarget {
	/**
	 * Both fields are set only here and have no setters, so a pair never changes after
	 * construction.
	 */
	public InviteTargetImpl(String value, Invite kind) {
		this.value = value;
		this.kind = kind;
	}
	
	@Override public String getRecipient() {
		return value;
	}
	
	@Override public Invite getInvite() {
		return kind;
	}
	
	private String value;
	private Invite kind;
}
