package com.briroto.android.hal;

import com.briroto.android.core.GCommon;

/**
 * <code>WakeLock</code> provides a platform-specific lock that keeps the device awake.
 */
public interface WakeLock extends GCommon
{
    /**
     *
     * @param timeoutMS
     */
    public void setTimeout(int timeoutMS);

    /**
     * Acquires a lock to prevent the phone from sleeping.
     */
    public void acquire();
}
