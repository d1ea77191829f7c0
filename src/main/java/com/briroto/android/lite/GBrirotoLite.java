/*
 * Contract for a lite client: lifecycle through start, stop and setActive, profile state such as
 * nickname, avatar and speed sharing, access to its tickets, and sendTicket with an int of flags.
 * It extends GListenerLite, so a client is itself a listener. It also keeps a list of further
 * GListenerLite objects managed by addListener, removeListener and removeAllListeners.
 */
package com.briroto.android.lite;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GDrawable;

public interface GBrirotoLite extends GListenerLite 
{
	public int isAvatarSet();
	public long getTime();
	public String getApiVersion();
	public String getNickname();

	public boolean isSynced();
	public boolean isHistoryRestored();
	public boolean isSharingSpeed();

	public GArray<GTicketLite> getTickets();
	
	public void start();
	public void stop();
	public void showAbout();
	public void setActive(boolean active);
	public void setRestoreHistory(boolean enabled);
	public void setNickname(String nickname);
	public void enableIntroScreen(boolean show);
	public void allowSpeedSharing(boolean allow);
	public boolean isIntroScreenEnabled();
	
	public GDrawable getAvatar();
	public void setAvatar(GDrawable avatar);
	public void setAvatar(String path, int size);
	
	public boolean addListener(GListenerLite listener);
	public boolean removeListener(GListenerLite listener);
	public boolean removeAllListeners();
	public GArray<GListenerLite> getListeners();
		
	public boolean sendTicket(GTicketLite ticket, int flags);
}
