package com.briroto.android.hal;

import com.briroto.android.core.GCommon;

/**
 * Interface for a class that can monitor the battery state of the device.
 */
public interface BatteryMonitor extends GCommon
{
    /**
     * Starts the battery monitor.
     * This function must be called to begin monitoring the battery.
     **/
    void start();

    /** Stops the battery monitor. */
    void stop();

    /**
     * Adds a listener to listen to battery charging updates.
     * @param listener Listener to listen for battery updates.
     */
    void addListener(BatteryListener listener);

    /**
     * Clear the listeners from the monitor.
     */
    void release();

    /**
     * Whether battery is charging.
     * @return True if charging.
     */
    boolean isCharging();

    /**
     * Battery level.
     * @return  Battery level.
     */
    int getLevel();

    /**
     * Returns whether the battery is currently installed.
     * @return True if battery is installed.
     */
    boolean isPresent();

    /** Force a refresh of the battery level. */
    public void acquire();
}
