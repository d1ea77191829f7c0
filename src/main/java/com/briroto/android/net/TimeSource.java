package com.briroto.android.net;

import com.briroto.android.core.GCommon;

/**
 * Base time source interface.
 */
public interface TimeSource extends GCommon
{
    /**
     * Returns the time offset for this device/server pair.
     *
     * @param   addDeviceTime   Whether to add the device time.
     *
     * @return  Millisecond offset.
     */
    long commitLatency(boolean addDeviceTime);

    /**
     * Returns the current time in milliseconds in the server time domain.
     *
     * @return  Millisecond time patched for server differences.
     */
    long getTime();

    /**
     * Returns the time in milliseconds as reported by the connected server.
     *
     * @return  Millisecond time from the connected server.
     */
    long getServerTime();

    /**
     * Retrieves the current time in milliseconds from the
     * machine in its local time domain.
     *
     * @return  Millisecond local time.
     */
    long getCommittedLatency();

    /**
     * Resets the time object information.
     */
    void recordTick();

    /**
     * Retrieves the time associated with the last successful connection
     * to the server.
     *
     * @return  Last connected server time.
     */
    long getStartTime();

    /**
     * Retrieves the time associated with the next connection
     * attempt to the server.
     *
     * @return  Next planned connect time.
     */
    long getLastTickTime();

    /**
     * Retrieves the current sync state.
     *
     * @return  Sync state.
     */
    int getTickCount();

    /**
     * Sets the last known time that the time source
     * was synced with the server.
     *
     * @param   time    Last known sync time.
     */
    void setServerTime(long time);

    //  Local helper functions.

    /**
     * Converts the local time value to the server time.
     *
     * @param   localTime   Local time in ms.
     *
     * @return  Server equivalent time in ms.
     */
    long adjust(long localTime);

    /**
     * Store the server time offset relative to the local time.
     *
     * @param   offset  Offset in ms.
     */
    void setLatency(long offset);

    /**
     * Set the last connected server time.
     *
     * @param   time    Last connected server time in ms.
     */
    void setCommittedLatency(long time);
}
