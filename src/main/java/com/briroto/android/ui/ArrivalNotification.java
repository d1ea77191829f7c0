/*
 * Posts an alert when a tracked ticket arrives; the notification is built and shown inside the
 * constructor, and any failure is only logged. Tapping it starts BrirotoService with an expire
 * action for the ticket, and dismissing it starts the service with a clear action. Both actions
 * carry the ticket id and this notification's id.
 */
package com.briroto.android.ui;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;

import com.briroto.android.api.R;
import com.briroto.android.hal.BrirotoService;
import com.briroto.android.net.Logger;

/**
 * Briroto arrival notification
 */
public class ArrivalNotification extends BaseNotification
{
    final BrirotoNotifier owner;

    ArrivalNotification(BrirotoNotifier owner, String ticketId, long now)
    {
        super(owner, ticketId);
        this.owner = owner;

        try
        {
            tickerText = owner.service.getText(R.string.arrived_at_destination);
            icon = owner.icons.toErrorName(10);
            when = now;
            flags |= Notification.FLAG_ONLY_ALERT_ONCE |
                    Notification.FLAG_AUTO_CANCEL;
            defaults |= DEFAULT_LIGHTS;

            // build an intent for expiring the ticket
            Intent expireIntent = new Intent(owner.service, BrirotoService.class);
            // notificationId was already assigned by the BaseNotification constructor, so it can
            // be embedded in the action string along with the ticket id.
            expireIntent.setAction("{\"GLYMPSE_ACTION\":\"expire\",\"tid\":\"" + ticketId + "\",\"nid\":" + notificationId + "}");
            // Both PendingIntents use request code 0, but their action strings differ, so Android
            // keeps them as separate intents.
            contentIntent = PendingIntent.getService(owner.service, 0, expireIntent, 0);
            
            // build an intent for deleting the notification (when cancelled by the user)
            Intent clearIntent = new Intent(owner.service, BrirotoService.class);
            clearIntent.setAction("{\"GLYMPSE_ACTION\":\"clear\",\"tid\":\"" + ticketId + "\",\"nid\":" + notificationId + "}");
            deleteIntent = PendingIntent.getService(owner.service, 0, clearIntent, 0);
            
            // build an arrival notification with expire as needed
            setLatestEventInfo(owner.service, tickerText, owner.service.getText(R.string.click_to_expire), contentIntent);

            // Android reads this as an initial delay followed by alternating on and off times in
            // milliseconds, giving four 50 ms pulses.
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
