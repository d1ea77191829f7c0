package com.briroto.android.net;

import com.briroto.android.api.Listener;
import com.briroto.android.hal.BatteryListener;
import com.briroto.android.hal.BatteryMonitor;

/**
 * Interface for dealing with the location update aspects of tasks.
 */
public interface LocationTask extends Listener
{
    /**
     * Initiate use for the task.
     *
     * @param   session     Session to use.
     */
    public void setSession(Session session);

    /**
     * Activates the object and initiates location tracking.
     */
    public void startTracking();

    /**
     * Retrieves the battery monitor to use for battery tracking
     * information
     *
     * @return  Battery monitor to use, null if not set.
     */
    public BatteryMonitor getBatteryMonitor();

    /**
     * Retrieves the battery listener to use for battery tracking
     * information
     *
     * @return  Battery listener to use, null if not set.
     */
    public BatteryListener getBatteryListener();

    /**
     * Stops the task.
     */
    public void stop();
    boolean isRunAllowed();
}
