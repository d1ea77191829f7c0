package com.briroto.android.lite;

import com.briroto.android.api.GPlace;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;

/**
 * A share as the lite interface shows it.
 */
public interface GTicketLite extends GCommon
{
	public long getStartTime();
	public long getExpireTime();
	public String getMessage();
	public GPlace getDestination();
	public GArray<GInviteLite> getInvites();

	public void add15Minutes();
	public boolean modify(int duration);
	public void expire();
	/**
	 * The type is one of the LC.INVITE_TYPE_* values.
	 */
	public boolean addInvite(int type, String value, String label);
}
