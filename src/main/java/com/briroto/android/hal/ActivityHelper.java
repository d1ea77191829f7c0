/*
 * Reaches three Activity methods through reflection and forwards ActionBar changes for an
 * Activity. initMethods resolves overridePendingTransition, getActionBar and invalidateOptionsMenu
 * once and caches them. Each wrapper skips a null Activity or a missing method and logs any
 * failure from the invocation. The ActionBar helpers fetch the bar with getActionBar and hand it,
 * possibly null, to ActionBarCompat, which then does nothing.
 */
package com.briroto.android.hal;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.briroto.android.net.Logger;

import java.lang.reflect.Method;

public class ActivityHelper
{
    /**
     * Each lookup is tried separately. A failed one leaves its field null and is not retried,
     * because the flag is already set.
     */
    private static void initMethods()
    {
        if (!ActivityHelper.initialized)
        {
            ActivityHelper.initialized = true;

            try
            {
                // The explicit Class array names the two int parameters, so only that exact
                // signature matches.
                ActivityHelper.overridePendingTransitionMethod = Activity.class.getMethod("overridePendingTransition", new Class<?>[] { int.class, int.class });
            }
            catch (Throwable ignore) {}

            try
            {
                ActivityHelper.getActionBarMethod = Activity.class.getMethod("getActionBar");
            }
            catch (Throwable ignore) {}

            try
            {
                ActivityHelper.invalidateOptionsMenuMethod = Activity.class.getMethod("invalidateOptionsMenu");
            }
            catch (Throwable ignore) {}
        }
    }

    public static void overridePendingTransition(Activity thisObj, int enterAnim, int exitAnim)
    {
        if (thisObj != null)
        {
            ActivityHelper.initMethods();
            if (ActivityHelper.overridePendingTransitionMethod != null)
            {
                try
                {
                    // invoke takes the two ints autoboxed and unboxes them to match the int
                    // parameters.
                    ActivityHelper.overridePendingTransitionMethod.invoke(thisObj, enterAnim, exitAnim);
                }
                catch (Throwable ex)
                {
                    Logger.logThrowable(ex, false);
                }
            }
        }
    }

    public static Object getActionBar(Activity thisObj)
    {
        // Returned as a plain Object so callers need not know the ActionBar type. null means there
        // was no Activity, the method was missing, or the call failed or returned no bar.
        Object actionBar = null;
        if (thisObj != null)
        {
            ActivityHelper.initMethods();
            if (ActivityHelper.getActionBarMethod != null)
            {
                try
                {
                    actionBar = ActivityHelper.getActionBarMethod.invoke(thisObj);
                }
                catch (Throwable ex)
                {
                    Logger.logThrowable(ex, false);
                }
            }
        }

        return actionBar;
    }

    public static void invalidateOptionsMenu(Activity thisObj)
    {
        if (thisObj != null)
        {
            ActivityHelper.initMethods();
            if (ActivityHelper.invalidateOptionsMenuMethod != null)
            {
                try
                {
                    ActivityHelper.invalidateOptionsMenuMethod.invoke(thisObj);
                }
                catch (Throwable ex)
                {
                    Logger.logThrowable(ex, false);
                }
            }
        }
    }

    // ActionBar
    public static boolean isActionBarShowing(Activity thisObj)
    {
        // A null bar from getActionBar makes ActionBarCompat.isShowing return false, so an
        // Activity without a bar reads as not showing.
        return ActionBarCompat.isShowing(ActivityHelper.getActionBar(thisObj));
    }

    public static void setActionBarHomeAsUp(Activity thisObj, boolean isEnabled)
    {
        // This setter and each one below calls getActionBar again instead of caching the bar, so
        // it always acts on the Activity's current bar.
        ActionBarCompat.setHomeAsUp(ActivityHelper.getActionBar(thisObj), isEnabled);
    }

    public static void setActionBarShowTitle(Activity thisObj, boolean isEnabled)
    {
        ActionBarCompat.setShowTitle(ActivityHelper.getActionBar(thisObj), isEnabled);
    }

    public static void setActionBarShowHome(Activity thisObj, boolean isEnabled)
    {
        ActionBarCompat.setShowHome(ActivityHelper.getActionBar(thisObj), isEnabled);
    }

    public static void setActionBarHomeButton(Activity thisObj, boolean isEnabled)
    {
        ActionBarCompat.setHomeButtonEnabled(ActivityHelper.getActionBar(thisObj), isEnabled);
    }

    public static void setActionBarShowCustom(Activity thisObj, boolean isEnabled)
    {
        ActionBarCompat.setShowCustom(ActivityHelper.getActionBar(thisObj), isEnabled);
    }

    public static void setActionBarCustomView(Activity thisObj, View customView)
    {
        ActionBarCompat.setCustomView(ActivityHelper.getActionBar(thisObj), customView);
    }

    public static void setActionBarLogo(Activity thisObj, Drawable logo)
    {
        ActionBarCompat.setLogo(ActivityHelper.getActionBar(thisObj), logo);
    }

    private static boolean initialized = false;

    private static Method overridePendingTransitionMethod = null;

    private static Method getActionBarMethod = null;
    private static Method invalidateOptionsMenuMethod = null;
}
