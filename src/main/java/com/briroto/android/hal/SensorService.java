package com.briroto.android.hal;

import com.briroto.android.core.GCommon;

/**
 * <code>SensorService</code> provides a platform-specific sensor service.
 */
public interface SensorService extends GCommon
{
    /**
     * start sensor service
     */
    public void start();

    /**
     *  stop sensor service
     */
    public void stop();
}
