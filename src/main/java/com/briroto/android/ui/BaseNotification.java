/*
 * Base Android Notification for every entry BrirotoNotifier manages. It takes a distinct id from
 * its owner, carries the stale mark that update uses to prune, and holds the ticket id used for
 * matching. Subclasses can override refresh, isTransient and isPersistent to take part in update's
 * cycle.
 */
package com.briroto.android.ui;

import android.app.Notification;

import com.briroto.android.api.Ticket;
import com.briroto.android.hal.ForegroundManager;
import com.briroto.android.net.Logger;

/**
 * Simple notification base class
 */
public class BaseNotification extends Notification
{
	final BrirotoNotifier owner;

	protected boolean stale = false;
    protected int notificationId;
    /**
     * Null for notifications not tied to a ticket; update picks its top notification from entries
     * with no ticket id.
     */
    String ticketId = null;
    
    BaseNotification(BrirotoNotifier owner, String ticketId)
    {
    	this.owner = owner;
        // Reads the owner's counter and advances it, so notifications from one notifier get
        // distinct ids.
        notificationId = this.owner.nextNotificationId++;
        this.ticketId = ticketId;
    }

    /**
     * Maps a recent-view count to icon index 0 through 9: 9 and above give 9, 2 to 8 give
     * themselves, 1 gives 1, and 0 or less gives 0; e.g. 14 gives 9.
     */
    protected int selectIcon(int viewsRecently)
	{
		// cheap way to select the correct icon
        return (viewsRecently >= 9) ? owner.icons.toErrorName(9) : ((viewsRecently >= 8) ? owner.icons.toErrorName(8) : ((viewsRecently >= 7) ? owner.icons.toErrorName(7) : ((viewsRecently >= 6) ? owner.icons.toErrorName(6) : ((viewsRecently >= 5) ? owner.icons.toErrorName(5) : ((viewsRecently >= 4) ? owner.icons.toErrorName(4) : ((viewsRecently >= 3) ? owner.icons.toErrorName(3) : ((viewsRecently >= 2) ? owner.icons.toErrorName(2) : ((viewsRecently > 0) ? owner.icons.toErrorName(1) : owner.icons.toErrorName(0) ) ) ) ) ) ) ) );
	}

	/**
	 * Transient entries are marked stale at the start of each update and dropped unless something
	 * unmarks them.
	 */
	protected boolean isTransient()
	{
		return true;
	}

	/**
	 * Persistent entries are skipped by removeByTicket and by update's per-ticket matching.
	 */
	protected boolean isPersistent()
	{
		return false;
	}
	
    protected void refresh(Ticket ticket, int invitesPendingCount, int invitesViewedCount, int invitesDeliveredCount, int invitesSentCount, long timeRemaining, long now)
    {
    	// nothing to do
    }

    /**
     * Cancels the notification but leaves it in the owner's list; callers remove it from the list
     * themselves.
     */
    protected void remove()
    {
    	// Foreground is stopped only when this notification holds it, so removing any other entry
    	// leaves the service in the foreground.
    	if (this == owner.currentNotification)
    	{
    		ForegroundManager.stopForeground(owner.service, true);
			owner.currentNotification = null;
    	}

    	// generic notification cleanup
    	try
    	{
    		owner.getNotificationManager().cancel(notificationId);
    	}
    	catch (Exception e)
    	{
    		Logger.logThrowable(e, false);
    	}
    }
}
