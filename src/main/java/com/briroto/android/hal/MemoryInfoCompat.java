/*
 * Reads ActivityManager.MemoryInfo.totalMem through reflection, so the code still runs where that
 * field is absent. The Field is looked up once and cached. getTotalMem returns 0 for a null
 * MemoryInfo, a missing field or a failed read.
 */
package com.briroto.android.hal;

import android.app.ActivityManager;

import com.briroto.android.net.Logger;

import java.lang.reflect.Field;

/**
 * The MemoryInfoCompat class is a static compatibility class for ActivityManager.MemoryInfo.
 */
public class MemoryInfoCompat
{
    private static void initField()
    {
        if (!MemoryInfoCompat.initialized)
        {
            MemoryInfoCompat.initialized = true;

            try
            {
                // getField finds public fields only. A failure leaves the field null, and the
                // lookup is not retried.
                MemoryInfoCompat.totalMemField = ActivityManager.MemoryInfo.class.getField("totalMem");
            }
            catch (Throwable ignore)
            {
            }
        }
    }

    /**
     * A static method that gets information about the total memory of the system.
     *
     * @param memoryInfo class to check info.
     *
     * @return The total memory.
     */
    public static long getTotalMem(ActivityManager.MemoryInfo memoryInfo)
    {
        long totalMem = 0;

        if (memoryInfo != null)
        {
            MemoryInfoCompat.initField();
            if (MemoryInfoCompat.totalMemField != null)
            {
                try
                {
                    // Field.get returns the long boxed as Long, and the cast unboxes it.
                    totalMem = (Long) MemoryInfoCompat.totalMemField.get(memoryInfo);
                }
                catch (Throwable ex)
                {
                    Logger.logThrowable(ex, false);
                }
            }
        }

        return totalMem;
    }

    // Cached references for APIs
    private static Field totalMemField = null;

    // Tracks whether reflection has been setup yet
    private static boolean initialized = false;
}
