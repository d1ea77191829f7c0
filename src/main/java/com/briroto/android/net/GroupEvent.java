/*
 * Plain holder for one parsed event's type, member id and invite.
 */
package com.briroto.android.net;

import com.briroto.android.core.GCommon;

/**
 * Represents a group event.
 * 
 */
public class GroupEvent implements GCommon 
{
	public String eventType;
	public String memberId;
	public String invite;
}
