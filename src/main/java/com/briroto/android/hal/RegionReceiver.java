/*
 * Receives the broadcast for one place's proximity alert and passes it on to the owning
 * ProximityManager's listener. Each alert is handled as one-shot. The place is first removed from
 * the manager, which cancels the alert and unregisters this receiver, and only then is the
 * listener told.
 */
package com.briroto.android.hal;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.briroto.android.core.Place;

class RegionReceiver extends BroadcastReceiver
{
    public RegionReceiver(ProximityManager manager, PendingIntent pendingIntent, Place region)
    {
        this.manager = manager;
        this.pendingIntent = pendingIntent;
        this.region = region;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Matches by prefix because each place's action ends with its own suffix.
        if (intent.getAction().startsWith("com.briroto.android.hal.proximity.REGION"))
        {
            // Remove this from the region map..
            manager.removePlace(this.region);

            // Notify!
            if (manager.listener != null)
            {
                // The entering extra defaults to true when absent. true calls onPlaceUpdated;
                // false, meaning the device left the region, calls onPlaceRemoved.
                if (intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, true))
                {
                    manager.listener.onPlaceUpdated(this.region);
                }
                else
                {
                    manager.listener.onPlaceRemoved(this.region);
                }
            }
        }
    }

    public PendingIntent getPendingIntent()
    {
        return pendingIntent;
    }

    // Internal data
    private PendingIntent pendingIntent;
    private Place region;
    /**
     * Package-visible so onReceive can reach both removePlace and the manager's listener field.
     */
    final ProximityManager manager;
}
