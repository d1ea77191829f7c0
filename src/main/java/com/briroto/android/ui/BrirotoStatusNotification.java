/*
 * Ongoing notification summing up all active tickets, which BrirotoNotifier also uses to keep its
 * service in the foreground. The constructor only sets defaults. The notification first appears
 * when update calls refresh with its totals, and each later refresh replaces it under the same id.
 * Because isPersistent is true, removal by ticket id skips it.
 */
package com.briroto.android.ui;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;

import com.briroto.android.api.ActiveStatus;
import com.briroto.android.api.Listener;
import com.briroto.android.api.R;
import com.briroto.android.api.Ticket;
import com.briroto.android.hal.BrirotoService;
import com.briroto.android.hal.PhoneUtil;
import com.briroto.android.net.Logger;

/**
 * Simple notification which covers single or multiple Glympses
 */
public class BrirotoStatusNotification extends BaseNotification
{
	final BrirotoNotifier owner;

    private boolean firstUpdate = true;
    
    BrirotoStatusNotification(BrirotoNotifier owner)
    {
        super(owner, null);
        this.owner = owner;

    	try
    	{
    		// defaults
    		tickerText = null;
    		icon = owner.icons.toErrorName(0);
    		when = 0;
    		// Ongoing keeps users from swiping it away, and only-alert-once keeps repeated
    		// refreshes from alerting again.
    		flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_ONLY_ALERT_ONCE;
            Intent intent = BrirotoService.createNotificationActionIntent(owner.service);
    		contentIntent = PendingIntent.getService(owner.service, 0, intent, 0);
    	}
    	catch (Exception e)
    	{
    		Logger.logThrowable(e, false);
    	}
    }

    @Override
    protected boolean isPersistent()
    {
        return true;
    }

    @Override
    protected void refresh(Ticket ticket, int invitesPendingCount, int invitesViewedCount, int invitesDeliveredCount, int invitesSentCount, long timeRemaining, long now)
    {
		ActiveStatus activeStatus = owner.briroto.getStatus();
		// A missing status counts as offline, while a missing listener counts as battery fine.
		boolean isOffline = (activeStatus != null) ? !activeStatus.isSending() : true;

        Listener listener = owner.briroto.getListener();
        boolean hasLowBattery = (listener != null) ? !listener.isReady() : false;

        // set the icon
        icon = (!isOffline && !hasLowBattery) ? selectIcon(invitesViewedCount) : owner.icons.toErrorName(13);

        // set up state
        when = 0;

    	// set up menu item display
        String title = owner.service.getString(owner.service.getApplicationInfo().labelRes);
        // With no time remaining, the title stays as the app's label.
        if (timeRemaining > 0)
		{
            title = String.format(owner.service.getString(R.string.remaining_title), PhoneUtil.formatDuration(timeRemaining));
		}
        // Offline takes priority over low battery, and low battery over the counts. As update
        // calls this method, invitesViewedCount holds recent views and invitesDeliveredCount holds
        // all views, so 2 recent and 5 viewed are formatted as 2 then 5.
        String description = (isOffline) ? owner.service.getString(R.string.no_network_connection) :
			(( hasLowBattery) ? owner.service.getString(R.string.low_battey_warning) :
				((invitesPendingCount > 0) ? String.format(owner.service.getString(R.string.remaining_details), invitesViewedCount, invitesDeliveredCount) : owner.service.getString(R.string.no_active_glympses)));

		if (firstUpdate)
		{
			// ticker text only on the first update
			tickerText = title;
			firstUpdate = false;
		}
		else
		{
			// Clearing the ticker after the first refresh keeps the per-second refreshes from
			// flashing it again.
			tickerText = null;
		}

        setLatestEventInfo(owner.service, title, description, contentIntent);

        // keep ongoing
        flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_ONLY_ALERT_ONCE;
        when = 0;

        try
    	{
        	owner.getNotificationManager().notify(notificationId, this);
    	}
    	catch (Exception e)
    	{
    		Logger.logThrowable(e, false);
    	}
    }
}
