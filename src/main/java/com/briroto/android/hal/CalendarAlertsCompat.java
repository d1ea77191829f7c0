/*
 * Supplies the content URI for calendar alerts. On the first call it reads
 * CalendarAlerts.CONTENT_URI through reflection. On any call where that left no URI, it builds one
 * by appending calendar_alerts to the calendar provider's base URI. The URI is cached in a static
 * field and returned by getCalendarAlertsUri.
 */
package com.briroto.android.hal;

import android.content.ContentResolver;
import android.net.Uri;

public class CalendarAlertsCompat
{
    private static void initUri(ContentResolver context)
    {
        if (!initialized)
        {
            initialized = true;
            try
            {
                // The $ in the name selects the nested class for Class.forName.
                calendarAlertsClass = Class.forName("android.provider.CalendarContract$CalendarAlerts");
            }
            catch (Throwable ignore)
            {
            }

            if (calendarAlertsClass != null)
            {
                try
                {
                    contentUri = (Uri)calendarAlertsClass.getField("CONTENT_URI").get(null);
                }
                catch (Throwable ignore)
                {
                }
            }
        }

        // As a backup, build our own URI if possible
        if (contentUri == null)
        {
            // This check sits outside the once-only block, so it runs again on every call for as
            // long as contentUri is still null.
            Uri calendarUri = android.provider.CalendarContract.CONTENT_URI;
            if (calendarUri != null)
            {
                contentUri = Uri.withAppendedPath(calendarUri, "calendar_alerts");
            }
        }
    }

    public static Uri getCalendarAlertsUri(ContentResolver context)
    {
        initUri(context);
        return contentUri;
    }

    // Cached references for APIs
    private static Class<?> calendarAlertsClass = null;
    private static Uri contentUri = null;

    // Tracks whether reflection has been setup yet
    private static boolean initialized = false;
}
