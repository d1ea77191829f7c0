/*
 * Queries a calendar event's attendees through the platform Attendees.query method when reflection
 * can find it, and through a direct content query otherwise. init runs its lookups once, caching
 * the Attendees class, its static query method and its CONTENT_URI. When the URI field cannot be
 * read, init builds the URI from the calendar provider's base URI plus attendees. query tries the
 * cached method first and falls back to the direct query if the method is missing or throws.
 */
package com.briroto.android.hal;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.briroto.android.net.Logger;

import java.lang.reflect.Method;

/**
 * The CalendarAttendeesCompat class is a static compatibility class for the calendar attendees provider.
 */
public class CalendarAttendeesCompat
{
    private static void init(ContentResolver context)
    {
        if (!CalendarAttendeesCompat.initialized)
        {
            CalendarAttendeesCompat.initialized = true;

            try
            {
                CalendarAttendeesCompat.attendeesClass = Class.forName("android.provider.CalendarContract$Attendees");
            }
            catch (Throwable ignore)
            {
            }

            if (CalendarAttendeesCompat.attendeesClass != null)
            {
                try
                {
                    // The parameter list ContentResolver, long, String[] must match exactly,
                    // including the primitive long.
                    CalendarAttendeesCompat.queryMethod = CalendarAttendeesCompat.attendeesClass.getMethod("query", ContentResolver.class, long.class, String[].class);
                }
                catch (Throwable ignore)
                {
                }
                try
                {
                    // Read as a static field, so get takes null as the instance.
                    CalendarAttendeesCompat.contentUri = (Uri) CalendarAttendeesCompat.attendeesClass.getField("CONTENT_URI").get(null);
                }
                catch (Throwable ignore)
                {
                }
            }

            // This fallback is inside the once-only block, so the built URI is computed at most
            // once.
            if (CalendarAttendeesCompat.contentUri == null)
            {
                Uri calendarUri = android.provider.CalendarContract.CONTENT_URI;
                if (calendarUri != null)
                {
                    CalendarAttendeesCompat.contentUri = Uri.withAppendedPath(calendarUri, "attendees");
                }
            }
        }
    }

    /**
     * A static method that queries the attendee list. If no parameter is specified then all columns are returned.
     *
     * @param context    to material.
     * @param eventId    to check attendees.
     * @param projection to limit the columns that are returned.
     *
     * @return A Cursor containing the results of the query.
     */
    public static Cursor query(ContentResolver context, long eventId, String[] projection)
    {
        CalendarAttendeesCompat.init(context);
        if (CalendarAttendeesCompat.queryMethod != null)
        {
            try
            {
                // The method is static, so the receiver is null. eventId is boxed by invoke and
                // unboxed to the long parameter.
                return (Cursor) CalendarAttendeesCompat.queryMethod.invoke(null, context, eventId, projection);
            }
            catch (Throwable ex)
            {
                // After logging, control falls through to the direct query. With eventId 42, that
                // query uses the selection event_id=42 and no selection arguments.
                Logger.logThrowable(ex, false);
            }
        }

        // Fall back to querying the content URI directly
        return context.query(CalendarAttendeesCompat.contentUri,
                             projection,
                             "event_id=" + eventId, null, null);
    }

    // Cached references for APIs
    private static Class<?> attendeesClass = null;
    private static Method queryMethod = null;
    private static Uri contentUri = null;

    // Tracks whether reflection has been setup yet
    private static boolean initialized = false;
}
