package com.briroto.android.kit.send;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;

import com.briroto.android.api.GroupSession;
import com.briroto.android.api.Invite;
import com.briroto.android.api.Member;
import com.briroto.android.api.MemberEntry;
import com.briroto.android.api.SessionSettings;
import com.briroto.android.api.Stats;
import com.briroto.android.api.Ticket;
import com.briroto.android.api.TicketStore;
import com.briroto.android.core.GList;
import com.briroto.android.core.LocationFix;
import com.briroto.android.hal.PhoneUtil;
import com.briroto.android.net.Logger;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Collection of static methods for UI-related work.
 */
public abstract class SendUtils
{
    // 0 = not yet determined, 1 = imperial, 2 = metric
    private static int unitSystem = 0;

    /**
     * Sets view visibility if it is different.
     * @param view View to set state for.
     * @param visibility New visibility state.
     */
    public static void setVisibilityIfChanged(View view, int visibility)
    {
        // Skipping an unchanged visibility avoids a redundant layout pass; a null view is ignored.
        if ((view != null) && (view.getVisibility() != visibility))
        {
            view.setVisibility(visibility);
        }
    }

    /**
     * Sets text in the TextView if the text is different.
     * @param tv TextView.
     * @param text Text to set.
     */
    public static void setTextIfChanged(TextView tv, String text)
    {
        if (tv != null)
        {
            String current = tv.getText().toString();
            // nonNull lets a null text compare equal to an empty TextView, so null is treated as
            // "no change" there rather than being set.
            if (!current.equals(PhoneUtil.nonNull(text)))
            {
                tv.setText(text);
            }
        }
    }

    /**
     * Sets text in the TextView if the text is different.
     * @param tv TextView.
     * @param id Resource ID.
     */
    public static void setTextResIfChanged(TextView tv, int id)
    {
        if (tv != null)
        {
            String current = tv.getText().toString();
            Resources res = tv.getResources();
            // Compares against the resolved string so the text is only reset when the resource's
            // content differs from what is shown.
            if (!current.equals(PhoneUtil.nonNull(res.getString(id))))
            {
                tv.setText(id);
            }
        }
    }

    /**
     * Sets spannable text in a TextView.
     * @param tv TextView.
     * @param text The text to bind.
     */
    public static void setSpannableText(TextView tv, HtmlBuilder text)
    {
        if ((tv != null) && (text != null))
        {
            tv.setText(text.toSpanned(), TextView.BufferType.SPANNABLE);
        }
    }

    /**
     * Extracts a JSON object value.
     * @param root Source JSON object.
     * @param name Name of the value to return.
     * @return Value or null if no such value.
     */
    public static String getJsonString(JSONObject root, String name)
    {
        // Any failure, including a missing key or a null root, yields null instead of an
        // exception.
        try
        {
            return root.getString(name);
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    /**
     * Logs JSON.
     * @param tag Tag for logging.
     * @param root Source JSON object.
     */
    public static void logJson(String tag, JSONObject root)
    {
        try
        {
            // Indent of four spaces per level for readability; serialization failures are silently
            // dropped.
            String text = root.toString(4);
            Logger.log(2, "{" + tag + "}\n" + text);
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Formats duration to something readable.
     * @param msec Duration time in milliseconds.
     * @return Formatted text.
     */
    public static String formatDuration(long msec)
    {
        String result;
        // Each unit rounds up, so 1 ms shows "1 second" and 61000 ms shows "2 minutes"; 0 ms shows
        // "0 seconds".
        if (msec < ( 60 * 1000 ))
        {
            int seconds = (int)(( msec + 999 ) / 1000);
            result = seconds + " second" + (1 == seconds ? "" : "s");
        }
        else if (msec < ( 60 * 60 * 1000 ))
        {
            int minutes = (int)(( msec + ( 60 * 1000 - 1 )) / ( 60 * 1000 ));
            result = minutes + " minute" + (1 == minutes ? "" : "s");
        }
        else if (msec < ( 24 * 60 * 60 * 1000 ))
        {
            int hours = (int)(( msec + ( 60 * 60 * 1000 - 1 )) / ( 60 * 60 * 1000 ));
            result = hours + " hour" + (1 == hours ? "" : "s");
        }
        else
        {
            // The day divisor is 86400000, which fits in int arithmetic; the added msec keeps the
            // sum in long, so large durations do not overflow.
            int days = (int)(( msec + ( 24 * 60 * 60 * 1000 - 1 )) / ( 24 * 60 * 60 * 1000 ));
            result = days + " day" + (1 == days ? "" : "s");
        }

        return result;
    }

    /**
     * Formats speed to something readable.
     * @param metersPerSecond Speed in meters per second.
     * @param withUnitSystem Add units.
     * @return Formatted text.
     */
    public static String formatSpeed(float metersPerSecond, boolean withUnitSystem)
    {
        boolean metric = usesMetricUnits();
        // 3.6 converts m/s to km/h and 2.23693629 converts m/s to mph; 10 m/s gives "36" km/h or
        // "22" mph.
        double speed = (metric ? (metersPerSecond * 3.6) : (metersPerSecond * 2.23693629));
        // Negative speed means unknown and shows "--"; below 10 one decimal is kept, e.g. 5 m/s
        // metric gives "18", 2 m/s gives "7.2".
        String text = (speed < 0) ? "--" : ( speed < 10 ) ? String.format("%.1f", speed) : String.format("%.0f", speed);
        if (withUnitSystem)
        {
            text = text + (metric ? "km/h" : "mph");
        }

        return text;
    }

    /**
     * Gets remaining time for the ticket.
     * @param ticket Ticket.
     * @param now Current time.
     * @return Time in milliseconds until the ticket expires.
     */
    public static long getRemainingTime(Ticket ticket, long now)
    {
        // Zero is returned for a null ticket, state 64, or an expiry at or before now.
        long result = 0;

        // Calculate time to expire (state 64 means the ticket is over)
        if (( null != ticket ) && ( 64 != ticket.getState() ))
        {
            // Use current time if no time was provided
            if (now <= 0)
            {
                // A non-positive now falls back to session time, which requires the controller to
                // already exist.
                now = SendController.getInstance(null).getSession().getTime();
            }

            long expires = ticket.getExpireTime();
            if (expires > now)
            {
                result = ( expires - now );
            }
        }

        return result;
    }

    /**
     * Normalizes text.
     * @param text Text to normalize.
     * @return Normalized text.
     */
    public static String normalizeText(String text)
    {
        // Null becomes whatever nonNull substitutes, so callers get a trimmed non-null string.
        return PhoneUtil.nonNull(( null != text ) ? text.trim() : text);
    }

    /**
     * Formats date/time according to rules specific for Send.
     * @param context Reference to context.
     * @param timeMilliseconds Time stamp to use.
     * @param nowMilliseconds Now time stamp to use.
     * @return Formatted date/time.
     */
    public static String formatDateTime(Context context, long timeMilliseconds, long nowMilliseconds)
    {
        // Use current time if no time was provided
        if (0 == nowMilliseconds)
        {
            nowMilliseconds = SendController.getInstance(null).getSession().getTime();
        }

        // Shift to local time to compare calendar days
        long timeDay = ( timeMilliseconds + TimeZone.getDefault().getOffset(timeMilliseconds) );
        long nowDay = ( nowMilliseconds + TimeZone.getDefault().getOffset(nowMilliseconds) );
        // Integer division truncates toward zero, so times before the epoch land in the wrong day;
        // only non-negative local times are bucketed correctly.
        int days = (int)((timeDay) / ( 24 * 60 * 60 * 1000 ));
        int nowDays = (int)((nowDay) / ( 24 * 60 * 60 * 1000 ));
        Date date = new Date(timeMilliseconds);
        String format;
        if (days == ( nowDays + 1 ))
        {
            format = "Tomorrow";
        }
        else if (days == nowDays)
        {
            format = "Today";
        }
        else if (days == ( nowDays - 1 ))
        {
            format = "Yesterday";
        }
        else if ((days > ( nowDays - 7 )) && (days < ( nowDays - 1 )))
        {
            // SimpleDateFormat without a locale uses the default locale for the weekday name.
            format = new SimpleDateFormat("EEEE").format(date);
        }
        else if ((days < ( nowDays + 7 )) && (days > ( nowDays + 1 )))
        {
            format = new SimpleDateFormat("EEEE").format(date);
        }
        else
        {
            java.text.DateFormat df = DateFormat.getDateFormat(context);
            format = df.format(date);
        }

        // Time is always appended, e.g. "Today - 3:15 PM" in a 12-hour locale.
        java.text.DateFormat tf = DateFormat.getTimeFormat(context);
        return format + " - " + tf.format(date);
    }

    /**
     * Returns whether metric units are used, based on the default locale's country.
     * @return True if metric units are used.
     */
    public static boolean usesMetricUnits() {

        // if not yet determined, do it by country setting
        if (unitSystem == 0) {
            // consult the phone locale setting for unitSystem
            Locale   thisLocale = Locale.getDefault();
            String   countryCode = (thisLocale == null) ? null : thisLocale.getCountry();

            // Detect metric system based on the country code (not comprehensive obviously)
            if (PhoneUtil.isEmpty(countryCode)           ||
                countryCode.equalsIgnoreCase("US")       ||    // United States
                countryCode.equalsIgnoreCase("MM")       ||    // Myanmar
                countryCode.equalsIgnoreCase("LR"))            // Liberia
            {
                unitSystem = 1;
            }
            else {
                unitSystem = 2;
            }
        }

        return (unitSystem == 2);
    }

    /**
     * Formats clock for the display.
     * @param millis Milliseconds.
     * @param offsetColor Color of zero offset.
     * @return Formatted text.
     */
    public static HtmlBuilder formatClock(long millis, int offsetColor)
    {
        HtmlBuilder str;
        // Minutes are truncated, not rounded; 3725000 ms gives hours 1 and minutes 2, drawn as
        // "01:02" with the leading zero in offsetColor.
        int hours       = (int)( millis / ( 60 * 60 * 1000 ) );
        int minutes     = (int)( millis / ( 60 * 1000 ) ) % 60;
        if (hours >= 10)
        {
            str = new HtmlBuilder()
                    .openBold().appendNumber(hours).appendChar(':').appendText(String.format("%02d", minutes)).closeBold();
        }
        else if (hours > 0)
        {
            str = new HtmlBuilder()
                    .openBold().openColor(offsetColor).appendChar('0').closeColor().appendNumber(hours)
                    .appendChar(':').appendText(String.format("%02d", minutes)).closeBold();
        }
        else if (minutes >= 10)
        {
            str = new HtmlBuilder()
                    .openBold().openColor(offsetColor).appendText("00").closeColor().appendChar(':')
                    .appendNumber(minutes).closeBold();
        }
        else if (minutes > 0)
        {
            str = new HtmlBuilder()
                    .openBold().openColor(offsetColor).appendText("00:0").closeColor()
                    .appendNumber(minutes).closeBold();
        }
        else
        {
            // Below one minute, including zero or negative input, shows a dashed placeholder
            // instead of "00:00".
            str = new HtmlBuilder().openColor(offsetColor).appendText("--:--").closeColor();
        }

        return str;
    }

    /**
     * Animate view height to show or hide
     * @param expand If true, the view will expand. Otherwise, it will collapse.
     * @param duration Duration of animation.
     * @return Animation.
     */
    public static Animation animateHeightToggle(final View view, final boolean expand, int duration)
    {
        // Measure view to get desired height.
        try
        {
            // getDeclaredMethod only finds onMeasure if the view's own class declares it;
            // otherwise the exception is logged and the current measured height is used.
            Method measure = view.getClass().getDeclaredMethod("onMeasure", new Class[] { Integer.TYPE, Integer.TYPE });
            measure.setAccessible(true);
            // Height unconstrained and width capped at the parent's measured width gives the full
            // content height to animate to; the parent must be a View.
            measure.invoke(view, View.MeasureSpec.makeMeasureSpec(((View)view.getParent()).getMeasuredWidth(),
                           View.MeasureSpec.AT_MOST),
                           View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        }
        catch (Exception e)
        {
            Logger.logThrowable(e, false);
        }

        // Get measured height.
        final int measuredHeight = view.getMeasuredHeight();

        // Set initial height.
        view.getLayoutParams().height = expand ? 0 : measuredHeight;
        setVisibilityIfChanged(view, View.VISIBLE);

        // Create animation.
        Animation animation = new Animation()
        {
            @Override
            protected final void applyTransformation(float it, Transformation t)
            {
                // Set height.
                int height = expand ? (int)(measuredHeight * it) : (int)(measuredHeight * (1 - it));
                view.getLayoutParams().height = height;
                view.requestLayout();

                // Update visibility state.
                if (( it >= 1 ) && ( !expand ))
                {
                    setVisibilityIfChanged(view, View.GONE);
                }
            }

            @Override
            public final boolean willChangeBounds()
            {
                return true;
            }
        };

        // Schedule and start animation.
        animation.setDuration(duration);
        view.startAnimation(animation);
        return animation;
    }

    /**
     * Logs message with caller information.
     * @param message Message to log
     */
    public static void logWithCaller(String message)
    {
        // Index 3 skips getStackTrace, this method and the frame order the VM reports, leaving the
        // caller of this method.
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        if ((null != stack) && (stack.length > 3))
        {
            message = "at " + stack[3].getClassName() + "." + stack[3].getMethodName() + "(" +
            stack[3].getFileName() + ":" + stack[3].getLineNumber() + ") " + message;
        }

        Logger.log(5, message);
    }

    /**
     * Logs stack trace.
     * @param full If true then trace everything, otherwise trace Send code only.
     * @param message Message to include into the trace message.
     */
    public static void logStackTrace(boolean full, String message)
    {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        if ((null != stack) && (stack.length > 3))
        {
            // Without full, tracing stops at the first frame outside com.briroto, so only the
            // contiguous in-package top of the stack is logged.
            for (int i = 3; (i < stack.length) && (full || stack[i].getClassName().startsWith("com.briroto")); i ++)
            {
                message += ("\n" +
                        "   at " + stack[i].getClassName() + "." + stack[i].getMethodName() + "(" +
                        stack[i].getFileName() + ":" + stack[i].getLineNumber() + ") ");
            }
        }

        Logger.log(5, message);
    }

    /**
     * Adds prefix to hash.
     * @param key Key to prefix.
     * @return Prefixed key.
     */
    public static String prefixBang(String key)
    {
        // All leading bangs and surrounding spaces are stripped so the result has exactly one,
        // e.g. " !!ab " becomes "!ab"; empty or null gives "!".
        if (!PhoneUtil.isEmpty(key))
        {
            key = key.trim();
            while (key.startsWith("!"))
            {
                key = key.substring(1).trim();
            }
        }

        return "!" + PhoneUtil.nonNull(key);
    }


    /**
     * Gets best known location for a given member (or ticket creator) entry.
     * @param entry Member or creator entry.
     * @return Location fix or null if no locations are known.
     */
    public static LocationFix getLocationForPoint(MemberEntry entry)
    {
        return ((null != entry) ? getBestLocation(entry.getMember(), entry.getTicket()) : null);
    }

    /**
     * Gets best known location for a given member (or ticket creator).
     * @param member Member or creator.
     * @param ticket Ticket.
     * @return Location fix or null if no locations are known.
     */
    public static LocationFix getBestLocation(Member member, Ticket ticket)
    {
        // Use the session's location for the self user, if settings are available
        if (( null != member ) && ( member.isMe() ))
        {
            SessionSettings settings = SendController.getInstance(null).getSession().getSessionSettings();
            if (null != settings)
            {
                return settings.getLocation();
            }
        }

        // Get last location of the ticket
        return getLastLocation(ticket);
    }

    /**
     * Gets last known location of the ticket.
     * @param ticket Ticket.
     * @return Location or null if no location is know.
     */
    public static LocationFix getLastLocation(Ticket ticket)
    {
        LocationFix location = null;
        if (null != ticket)
        {
            Stats stats = ticket.getStats();
            if (null != stats)
            {
                GList<LocationFix> locations = stats.getHistory();
                // The newest fix is the list's last element; an empty list yields null.
                if (( null != locations ) && ( locations.length() > 0 ))
                {
                    location = locations.getLast();
                }
            }
        }
        return location;
    }

    /**
     * Find tickets by group session name.
     * @param gs Group session.
     * @return List of found tickets.
     */
    public static LinkedList<Ticket> findTicketsByName(GroupSession gs)
    {
        String name = ((null != gs) ? gs.getName() : null);
        // Returns null, not an empty list, when nothing matches or the name or store is
        // unavailable.
        if (!PhoneUtil.isEmpty(name))
        {
            TicketStore store = SendController.getInstance(null).getSession().getTicketStore();
            if (store != null)
            {
                long now = SendController.getInstance(null).getSession().getTime();
                LinkedList<Ticket> list = null;
                for (Ticket ticket : PhoneUtil.iterable(store.getTickets()))
                {
                    // The loop stops at the first expired ticket, which assumes the store lists
                    // unexpired tickets first.
                    if (ticket.getExpireTime() >= now)
                    {
                        for (Invite invite : PhoneUtil.iterable(ticket.getInvites()))
                        {
                            // Type 7 is a group invite
                            if ((7 == invite.getType()) &&
                                name.equalsIgnoreCase(PhoneUtil.nonNull(invite.getAddress())))
                            {

                                if (null == list)
                                {
                                    list = new LinkedList<Ticket>();
                                }

                                list.add(ticket);
                                break;
                            }
                        }
                    }
                    else
                    {
                        break;
                    }
                }

                return list;
            }
        }
        return null;
    }

    /**
     * Creates location fix settings intent.
     * @return Intent.
     */
    public static Intent createLocationSettingsIntent()
    {
        return new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    }

    /**
     * Sets background resource keep padding if exists.
     * @param view View.
     * @param resourceId Resource ID.
     */
    public static void setBackgroundResourceKeepPadding(View view, int resourceId)
    {
        // setBackgroundResource can replace padding with the drawable's, so padding is captured
        // before and restored after.
        int b = view.getPaddingBottom();
        int t = view.getPaddingTop();
        int r = view.getPaddingRight();
        int l = view.getPaddingLeft();

        view.setBackgroundResource(resourceId);
        view.setPadding(l, t, r, b);
    }

    public static ProviderStatus getLocationProviderState(Context context)
    {
        LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        ProviderStatus state = new ProviderStatus();

        try
        {
            // Each provider is probed in its own try so a failure on one still reports the other;
            // failed probes stay false.
            state.gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            // Usable means enabled or at least present on the device, so a disabled but existing
            // provider is still usable.
            state.gpsUsable = ( ( state.gpsEnabled ) || ( lm.getProvider(LocationManager.GPS_PROVIDER) != null ));
        }
        catch (Exception ex)
        {
            Logger.logThrowable(ex, false);
        }

        try
        {
            state.networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            state.networkUsable = ( ( state.networkEnabled ) || ( lm.getProvider(LocationManager.NETWORK_PROVIDER) != null ));
        }
        catch (Exception ex)
        {
            Logger.logThrowable(ex, false);
        }

        // On such devices network location counts as usable only when it is enabled
        if (state.networkUsable &&
            SendController.getInstance(null).isTvDevice()) {
            state.networkUsable = state.networkEnabled;
        }

        return state;
    }

    public static boolean hasHoneycomb()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }
}
