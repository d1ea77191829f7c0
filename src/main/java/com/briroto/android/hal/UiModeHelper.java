package com.briroto.android.hal;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;

import com.briroto.android.net.Logger;

import java.lang.reflect.Method;

/**
 * Help to work with the UiModeManager class through reflection.
 */
public class UiModeHelper
{
    /**
     * Ensures that we have all of the UiModeManager information we need.
     */
    public static void ensureLoaded(Context context)
    {
        if (!uiModeInitialized)
        {
            uiModeInitialized = true;

            // optimistically assume it exists
            try
            {
                uiModeManagerClass = Class.forName("android.app.UiModeManager");
                uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE);
            }
            catch (Throwable t)
            {
            }

            // if that worked, we are good to go
            if ((uiModeManager != null) && (uiModeManagerClass != null))
            {
                try
                {
                    getCurrentModeTypeMethod = uiModeManagerClass.getMethod("getCurrentModeType");
                    disableCarModeMethod = uiModeManagerClass.getMethod("disableCarMode", int.class);
                    enableCarModeMethod = uiModeManagerClass.getMethod("enableCarMode", int.class);
                    getNightModeMethod = uiModeManagerClass.getMethod("getNightMode");
                    setNightModeMethod = uiModeManagerClass.getMethod("setNightMode", int.class);
                }
                catch (Throwable t)
                {
                    Logger.logThrowable(t, false);
                }
            }
        }
    }

    public static int getCurrentModeType(Context context)
    {
        int modeType = Configuration.UI_MODE_TYPE_UNDEFINED;
        ensureLoaded(context);
        if ((uiModeManager != null) && (getCurrentModeTypeMethod != null))
        {
            try
            {
                modeType = ((Integer)getCurrentModeTypeMethod.invoke(uiModeManager)).intValue();
            }
            catch (Throwable t)
            {
                Logger.logThrowable(t, false);
            }
        }
        return modeType;
    }

    public static void disableCarMode(Context context, int flags)
    {
        ensureLoaded(context);
        if ((uiModeManager != null) && (disableCarModeMethod != null))
        {
            try
            {
                disableCarModeMethod.invoke(uiModeManager, flags);
            }
            catch (Throwable t)
            {
                Logger.logThrowable(t, false);
            }
        }
    }

    public static void enableCarMode(Context context, int flags)
    {
        ensureLoaded(context);
        if ((uiModeManager != null) && (enableCarModeMethod != null))
        {
            try
            {
                enableCarModeMethod.invoke(uiModeManager, flags);
            }
            catch (Throwable t)
            {
                Logger.logThrowable(t, false);
            }
        }
    }

    public static int getNightMode(Context context)
    {
        int mode = UiModeManager.MODE_NIGHT_NO;
        ensureLoaded(context);
        if ((uiModeManager != null) && (getNightModeMethod != null))
        {
            try
            {
                mode = ((Integer)getNightModeMethod.invoke(uiModeManager)).intValue();
            }
            catch (Throwable t)
            {
                Logger.logThrowable(t, false);
            }
        }
        return mode;
    }

    public static void setNightMode(Context context, int mode)
    {
        ensureLoaded(context);
        if ((uiModeManager != null) && (setNightModeMethod != null))
        {
            try
            {
                setNightModeMethod.invoke(uiModeManager, mode);
            }
            catch (Throwable t)
            {
                Logger.logThrowable(t, false);
            }
        }
    }

    /**
     * The initialization state
     */
    private static boolean uiModeInitialized = false;

    /**
     * The UiModeManager class
     */
    private static Class<?> uiModeManagerClass = null;
    private static Object uiModeManager = null;

    /**
     * Pointer to UiModeManager methods that we use
     */
    private static Method getCurrentModeTypeMethod = null;
    private static Method disableCarModeMethod = null;
    private static Method enableCarModeMethod = null;
    private static Method getNightModeMethod = null;
    private static Method setNightModeMethod = null;
}
