package com.briroto.android.hal;

import android.app.Notification;
import android.app.Service;

/**
 * Puts the kit's service in the foreground under its status notification, or takes it out.
 */
public class ForegroundManager
{
    public static void startForeground(Service service, int id, Notification notification)
    {
        service.startForeground(id, notification);
    }

    public static void stopForeground(Service service, boolean removeNotification)
    {
        service.stopForeground(removeNotification);
    }
}
