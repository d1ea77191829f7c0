/*
 * Runnable that RouteUpdater.scheduleTimer posts. When the delay elapses, it logs and calls the
 * updater's onTimerFired().
 */
package com.briroto.android.net;

class RouteTimerTask implements Runnable
{
    public RouteTimerTask(RouteUpdater updater)
    {
        _updater = updater;
    }
    
    // Runnable method
    @Override
    public void run()
    {
        Logger.log(3, "[DirectionsTimer.run] Fired");
        _updater.onTimerFired();
    }
    
    private RouteUpdater _updater;
}
