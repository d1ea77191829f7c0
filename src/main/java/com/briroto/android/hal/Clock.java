package com.briroto.android.hal;

/**
 * The device's wall clock.
 */
public class Clock
{
    /**
     * @return  milliseconds since the epoch
     */
    public static long getTime()
    {
        return System.currentTimeMillis();
    }

    /**
     * Blocks the calling thread; an interrupt ends the wait early and stays set on the thread.
     */
    public static void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }
}
