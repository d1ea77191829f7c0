/*
 * Carries one fix and its filter verdict back into BrirotoLocationManager.deliverLocation when the
 * scheduler runs it; the manager posts this when called off the scheduler's active thread.
 */
package com.briroto.android.net;

import com.briroto.android.core.LocationFix;

/**
 * Runs location delivery on the main thread.
 * @private
 */
class LocationDeliveryTask implements Runnable
{
    @Override
    public void run()
    {
        manager.deliverLocation(location, filtered);
    }

    public LocationDeliveryTask(BrirotoLocationManager l, LocationFix fix, boolean isFiltered)
    {
        manager = l;
        location = fix;
        filtered = isFiltered;
    }

    private BrirotoLocationManager manager;
    private LocationFix location;
    private boolean filtered;
}
