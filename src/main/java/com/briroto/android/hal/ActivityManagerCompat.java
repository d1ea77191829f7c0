/*
 * Calls ActivityManager memory APIs through reflection and returns defaults when a method is
 * absent or fails. initMethods looks up four methods once and caches them in static fields. Each
 * wrapper then invokes its cached Method on the given manager, logging and swallowing any failure.
 * findCurrentProcessInfo prefers the static getMyMemoryState. When that is unavailable or throws,
 * it scans the running process list for this process's pid.
 */
package com.briroto.android.hal;

import android.app.ActivityManager;
import android.os.Debug;

import com.briroto.android.net.Logger;

import java.lang.reflect.Method;
import java.util.Iterator;

/**
 * The ActivityManagerCompat class is a static compatibility class for the ActivityManager.
 */
public class ActivityManagerCompat
{
    private static void initMethods()
    {
        if (!ActivityManagerCompat.initialized)
        {
            // The flag is set first, so the lookups run only once even if all of them fail.
            ActivityManagerCompat.initialized = true;

            try
            {
                // int[].class matches the array parameter. Because an int[] is not an Object[],
                // pids is later passed to invoke as one argument instead of being spread as
                // varargs.
                ActivityManagerCompat.getProcessMemoryInfoMethod = ActivityManager.class.getMethod("getProcessMemoryInfo", int[].class);
            }
            catch (Throwable ignore)
            {
            }

            try
            {
                ActivityManagerCompat.getMemoryClassMethod = ActivityManager.class.getMethod("getMemoryClass");
            }
            catch (Throwable ignore)
            {
            }

            try
            {
                ActivityManagerCompat.getLargeMemoryClassMethod = ActivityManager.class.getMethod("getLargeMemoryClass");
            }
            catch (Throwable ignore)
            {
            }

            try
            {
                ActivityManagerCompat.getMyMemoryStateMethod = ActivityManager.class.getMethod("getMyMemoryState", ActivityManager.RunningAppProcessInfo.class);
            }
            catch (Throwable ignore)
            {
            }
        }
    }

    /**
     * A static method that gets information about process on which this service is running.
     *
     * @param context to material.
     * @param pids    array of processes.
     */
    public static Debug.MemoryInfo[] getProcessMemoryInfo(ActivityManager context, int[] pids)
    {
        // Stays null when the method is missing or the call fails, so callers must check it before
        // indexing.
        Debug.MemoryInfo[] result = null;

        ActivityManagerCompat.initMethods();
        if (ActivityManagerCompat.getProcessMemoryInfoMethod != null)
        {
            try
            {
                result = (Debug.MemoryInfo[]) ActivityManagerCompat.getProcessMemoryInfoMethod.invoke(context, pids);
            }
            catch (Throwable ex)
            {
                Logger.logThrowable(ex, false);
            }
        }

        return result;
    }

    /**
     * A static method to return the approx per-application memory class of the device in megabytes.
     *
     * @param context to material.
     */
    public static int getMemoryClass(ActivityManager context)
    {
        // 0 signals an unknown value: the method was missing or the call failed.
        int result = 0;

        ActivityManagerCompat.initMethods();
        if (ActivityManagerCompat.getMemoryClassMethod != null)
        {
            try
            {
                // A null manager makes invoke throw; the catch handles it and the result stays 0.
                result = (Integer) ActivityManagerCompat.getMemoryClassMethod.invoke(context);
            }
            catch (Throwable ex)
            {
                Logger.logThrowable(ex, false);
            }
        }

        return result;
    }

    /**
     * A static method to return the approx per-application large memory class of the device in megabytes.
     *
     * @param context to material.
     */
    public static int getLargeMemoryClass(ActivityManager context)
    {
        int result = 0;

        ActivityManagerCompat.initMethods();
        if (ActivityManagerCompat.getLargeMemoryClassMethod != null)
        {
            try
            {
                result = (Integer) ActivityManagerCompat.getLargeMemoryClassMethod.invoke(context);
            }
            catch (Throwable ex)
            {
                Logger.logThrowable(ex, false);
            }
        }

        return result;
    }

    /**
     * A static method to return information about the current running process, or null if unknown.
     *
     * @param context to material.
     */
    public static ActivityManager.RunningAppProcessInfo findCurrentProcessInfo(ActivityManager context)
    {
        // Tries the static API first. That API fills a RunningAppProcessInfo supplied by the
        // caller instead of returning a new one.
        ActivityManagerCompat.initMethods();
        if (ActivityManagerCompat.getMyMemoryStateMethod != null)
        {
            try
            {
                ActivityManager.RunningAppProcessInfo appProcessInfo = new ActivityManager.RunningAppProcessInfo();
                // The receiver is null because getMyMemoryState is static.
                ActivityManagerCompat.getMyMemoryStateMethod.invoke(null, appProcessInfo);
                // Returns as soon as the call succeeds; the list scan below runs only when the
                // method is missing or threw.
                return appProcessInfo;
            }
            catch (Throwable ex)
            {
                Logger.logThrowable(ex, false);
            }
        }

        // Fallback: match the running processes by pid. For example, with myPid 4321 the loop
        // stops at the first entry whose pid is 4321.
        int curProcId = android.os.Process.myPid();
        // getRunningAppProcesses is called directly on the manager here, so this path needs a
        // non-null manager.
        Iterator<ActivityManager.RunningAppProcessInfo> appProcIter = PhoneUtil.toIterable(context.getRunningAppProcesses()).iterator();
        ActivityManager.RunningAppProcessInfo appProcInfo = null;
        while (appProcIter.hasNext())
        {
            ActivityManager.RunningAppProcessInfo curAppProcInfo = appProcIter.next();
            if (curAppProcInfo.pid == curProcId)
            {
                appProcInfo = curAppProcInfo;
                break;
            }
        }

        // null when no running entry has this process's pid.
        return appProcInfo;
    }

    // Cached references for APIs
    private static Method getProcessMemoryInfoMethod = null;
    private static Method getMemoryClassMethod = null;
    private static Method getLargeMemoryClassMethod = null;
    private static Method getMyMemoryStateMethod = null;

    // Tracks whether reflection has been setup yet
    private static boolean initialized = false;
}
