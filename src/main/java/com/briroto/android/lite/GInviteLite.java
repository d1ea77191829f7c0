package com.briroto.android.lite;

import com.briroto.android.core.GCommon;

/**
 * An invite of a lite ticket; the type is one of the LC.INVITE_TYPE_* values.
 */
public interface GInviteLite extends GCommon
{
	public int getType();
	public String getName();
	public String getAddress();
	public String getUrl();
	public long getCreatedTime();
	public long getLastViewTime();
	public int getViewers();
}
