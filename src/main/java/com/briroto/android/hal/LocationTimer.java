package com.briroto.android.hal;

import com.briroto.android.net.Logger;

/**
 * Runs 10 seconds after GPS became disabled or unavailable. It clears the GPS fix and lets network
 * updates resume.
 */
class LocationTimer
        implements Runnable
{
    LocationTimer(TrackingControllerImpl owner)
    {
        m_owner = owner;
    }

    @Override
    public void run()
    {
        Logger.log(1, "[GpsIdleTimer] Location timer fired");

        // Stop timer
        m_owner.m_idleTimer = null;

        // No longer fixed
        m_owner.m_gpsFixed = false;

        // We will re-enable network services as well
        m_owner.startNetwork();
    }

    final TrackingControllerImpl m_owner;
}
