/*
 * Shared constructor for invite-type notifications. It fills in the ticker, icon, timestamp,
 * flags, lights, vibration and a tap intent to the service, then posts the notification at once;
 * failures are only logged. These notifications have no ticket id and are held in fields by
 * BrirotoNotifier's count setters.
 */
package com.briroto.android.ui;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;

import com.briroto.android.hal.BrirotoService;
import com.briroto.android.net.Logger;

/**
 * Standardized invite notification initializer
 */
public class InviteNotification extends BaseNotification
{
	final BrirotoNotifier owner;

	InviteNotification(BrirotoNotifier owner, String tickerText, String clickMessage)
    {
        super(owner, null);
        this.owner = owner;

        try
        {
            this.tickerText = tickerText;
            icon = owner.icons.toErrorName(12);
            when = System.currentTimeMillis();
            // Auto-cancel clears the notification when tapped, and only-alert-once keeps a re-post
            // from alerting again.
            flags |= Notification.FLAG_ONLY_ALERT_ONCE | Notification.FLAG_AUTO_CANCEL;
            defaults |= DEFAULT_LIGHTS;

            Intent intent = BrirotoService.createNotificationActionIntent(owner.service);
            contentIntent = PendingIntent.getService(owner.service, 0, intent, 0);

            // build an invite notification
            setLatestEventInfo(owner.service, this.tickerText, clickMessage, contentIntent);

            vibrate = new long[] { 0, 50, 30, 50, 70, 50, 30, 50 };

            // show it
            owner.getNotificationManager().notify(notificationId, this);
        }
        catch (Exception e)
        {
        	Logger.logThrowable(e, false);
        }
    }
}
