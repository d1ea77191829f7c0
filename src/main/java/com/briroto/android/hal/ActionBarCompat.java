/*
 * Calls android.app.ActionBar methods through reflection, so callers can pass the bar around as a
 * plain Object and never link against the ActionBar type. The first call to any wrapper runs
 * initMethods, which loads the class once and caches one Method per supported call in static
 * fields. Every later call reuses that cache. Each wrapper ignores a null bar and does nothing
 * when its Method could not be found. It logs any failure from the invocation instead of
 * rethrowing it, so a missing API becomes a no-op or a false result.
 */
package com.briroto.android.hal;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.briroto.android.net.Logger;

import java.lang.reflect.Method;

/**
 * The ActionBarCompat class is a static compatibility class for the ActionBar.
 */
public class ActionBarCompat
{
    /**
     * Resolves the class and each method in its own try block, so one missing method leaves the
     * others usable. A failed lookup leaves its field null, and the wrappers read null as not
     * supported.
     */
    private static void initMethods()
    {
        if (!ActionBarCompat.initialized)
        {
            // The flag is set before any lookup, so the lookups run at most once per process and a
            // failed lookup is never retried.
            ActionBarCompat.initialized = true;
            try
            {
                // The class is loaded by name, so there is no compile-time tie to ActionBar. If
                // loading fails, the field stays null and all the method lookups below are
                // skipped.
                ActionBarCompat.actionBarClass = Class.forName("android.app.ActionBar");
            }
            catch (Throwable ignore)
            {
            }
            // Without the class there is nothing to look up: every Method field stays null and
            // every wrapper becomes a no-op.
            if (ActionBarCompat.actionBarClass != null)
            {
                try
                {
                    ActionBarCompat.isShowingMethod = ActionBarCompat.actionBarClass.getMethod("isShowing");
                }
                catch (Throwable ignore)
                {
                }

                try
                {
                    // getMethod needs the exact parameter type, here the primitive boolean.class;
                    // Boolean.class would not match this signature.
                    ActionBarCompat.setHomeAsUpMethod = ActionBarCompat.actionBarClass.getMethod("setDisplayHomeAsUpEnabled", boolean.class);
                }
                catch (Throwable ignore)
                {
                }

                try
                {
                    ActionBarCompat.setShowTitleMethod = ActionBarCompat.actionBarClass.getMethod("setDisplayShowTitleEnabled", boolean.class);
                }
                catch (Throwable ignore)
                {
                }

                try
                {
                    ActionBarCompat.setShowHomeMethod = ActionBarCompat.actionBarClass.getMethod("setDisplayShowHomeEnabled", boolean.class);
                }
                catch (Throwable ignore)
                {
                }

                try
                {
                    ActionBarCompat.setShowCustomMethod = ActionBarCompat.actionBarClass.getMethod("setDisplayShowCustomEnabled", boolean.class);
                }
                catch (Throwable ignore)
                {
                }
                try
                {
                    // Matches the View overload only. The wrapper later passes the caller's view
                    // through unchanged, including null.
                    ActionBarCompat.setCustomViewMethod = ActionBarCompat.actionBarClass.getMethod("setCustomView", View.class);
                }
                catch (Throwable ignore)
                {
                }
                try
                {
                    ActionBarCompat.setHomeButtonMethod = ActionBarCompat.actionBarClass.getMethod("setHomeButtonEnabled", boolean.class);
                }
                catch (Throwable ignore)
                {
                }
                try
                {
                    ActionBarCompat.setLogoMethod = ActionBarCompat.actionBarClass.getMethod("setLogo", Drawable.class);
                }
                catch (Throwable ignore)
                {
                }
            }
        }
    }

    /**
     * A static method that returns the state of the ActionBar.
     *
     * @param actionBar of the bar to check.
     */
    public static boolean isShowing(Object actionBar)
    {
        // Stays false when the bar is null, the method is missing or the call throws, so false can
        // also mean the state is unknown.
        boolean result = false;
        if (actionBar != null)
        {
            // The lookup runs lazily and only after the null check, so passing a null bar never
            // triggers reflection.
            ActionBarCompat.initMethods();
            if (ActionBarCompat.isShowingMethod != null)
            {
                try
                {
                    // invoke returns the boolean boxed as Boolean, and the cast unboxes it.
                    result = (Boolean) ActionBarCompat.isShowingMethod.invoke(actionBar);
                }
                catch (Throwable ex)
                {
                    // The failure is logged and swallowed, so callers never see an exception from
                    // this wrapper.
                    Logger.logThrowable(ex, false);
                }
            }
        }

        return result;
    }

    /**
     * A static method that sets HomeAsUp.
     *
     * @param actionBar of the bar to change.
     * @param isEnabled True to enable HomeAsUp.
     */
    public static void setHomeAsUp(Object actionBar, boolean isEnabled)
    {
        if (actionBar != null)
        {
            ActionBarCompat.initMethods();
            if (ActionBarCompat.setHomeAsUpMethod != null)
            {
                try
                {
                    // invoke takes isEnabled autoboxed, and reflection unboxes it again to match
                    // the boolean parameter.
                    ActionBarCompat.setHomeAsUpMethod.invoke(actionBar, isEnabled);
                }
                catch (Throwable ex)
                {
                    Logger.logThrowable(ex, false);
                }
            }
        }
    }

    /**
     * A static method that sets the Title.
     *
     * @param actionBar of the bar to change.
     * @param isEnabled True to show title.
     */
    public static void setShowTitle(Object actionBar, boolean isEnabled)
    {
        if (actionBar != null)
        {
            ActionBarCompat.initMethods();
            if (ActionBarCompat.setShowTitleMethod != null)
            {
                try
                {
                    ActionBarCompat.setShowTitleMethod.invoke(actionBar, isEnabled);
                }
                catch (Throwable ex)
                {
                    Logger.logThrowable(ex, false);
                }
            }
        }
    }

    /**
     * A static method that sets what is shown.
     *
     * @param actionBar of the bar to change.
     * @param isEnabled True to show Home.
     */
    public static void setShowHome(Object actionBar, boolean isEnabled)
    {
        if (actionBar != null)
        {
            ActionBarCompat.initMethods();
            if (ActionBarCompat.setShowHomeMethod != null)
            {
                try
                {
                    ActionBarCompat.setShowHomeMethod.invoke(actionBar, isEnabled);
                }
                catch (Throwable ex)
                {
                    Logger.logThrowable(ex, false);
                }
            }
        }
    }

    /**
     * A static method that sets if we can show a custom view.
     *
     * @param actionBar of the bar to change.
     * @param isEnabled True to toggle showing custom views.
     */
    public static void setShowCustom(Object actionBar, boolean isEnabled)
    {
        if (actionBar != null)
        {
            ActionBarCompat.initMethods();
            if (ActionBarCompat.setShowCustomMethod != null)
            {
                try
                {
                    ActionBarCompat.setShowCustomMethod.invoke(actionBar, isEnabled);
                }
                catch (Throwable ex)
                {
                    Logger.logThrowable(ex, false);
                }
            }
        }
    }

    /**
     * A static method that sets the content of the action bar.
     *
     * @param actionBar  of the bar to change.
     * @param customView to put on the action bar.
     */
    public static void setCustomView(Object actionBar, View customView)
    {
        if (actionBar != null)
        {
            ActionBarCompat.initMethods();
            if (ActionBarCompat.setCustomViewMethod != null)
            {
                try
                {
                    // customView is passed on without a null check; how a null view is handled
                    // depends on ActionBar itself.
                    ActionBarCompat.setCustomViewMethod.invoke(actionBar, customView);
                }
                catch (Throwable ex)
                {
                    Logger.logThrowable(ex, false);
                }
            }
        }
    }

    /**
     * A static method that enables the home button.
     *
     * @param actionBar of the bar to change.
     * @param isEnabled True to show home button.
     */
    public static void setHomeButtonEnabled(Object actionBar, boolean isEnabled)
    {
        if (actionBar != null)
        {
            ActionBarCompat.initMethods();
            if (ActionBarCompat.setHomeButtonMethod != null)
            {
                try
                {
                    ActionBarCompat.setHomeButtonMethod.invoke(actionBar, isEnabled);
                }
                catch (Throwable ex)
                {
                    Logger.logThrowable(ex, false);
                }
            }
        }
    }

    /**
     * A static method that sets the logo of the action bar.
     *
     * @param actionBar  of the bar to change.
     * @param logo       drawable to display.
     */
    public static void setLogo(Object actionBar, Drawable logo)
    {
        if (actionBar != null)
        {
            ActionBarCompat.initMethods();
            if (ActionBarCompat.setLogoMethod != null)
            {
                try
                {
                    // logo is forwarded as given, with the same null-bar and missing-method guards
                    // as the other setters.
                    ActionBarCompat.setLogoMethod.invoke(actionBar, logo);
                }
                catch (Throwable ex)
                {
                    Logger.logThrowable(ex, false);
                }
            }
        }
    }

    // Cached references for APIs
    private static Class<?> actionBarClass = null;
    /**
     * Each Method field stays null if its lookup failed, and each wrapper tests for null before
     * invoking.
     */
    private static Method isShowingMethod = null;
    private static Method setHomeAsUpMethod = null;
    private static Method setShowHomeMethod = null;
    private static Method setShowCustomMethod = null;
    private static Method setShowTitleMethod = null;
    private static Method setCustomViewMethod = null;
    private static Method setHomeButtonMethod = null;
    private static Method setLogoMethod = null;

    // Tracks whether reflection has been setup yet
    private static boolean initialized = false;
}
