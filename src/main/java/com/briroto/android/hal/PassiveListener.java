/*
 * Listens to the passive location provider for a TrackingControllerImpl and forwards every
 * non-null fix to reportLocation. Registration follows the same m_updating guard as the network
 * listener. Unlike the other listeners it never calls a status setter, so passive events and fixes
 * leave the combined provider status unchanged; its provider and status callbacks only log.
 */
package com.briroto.android.hal;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import com.briroto.android.net.Logger;

class PassiveListener
        implements LocationListener
{
    PassiveListener(TrackingControllerImpl owner)
    {
        m_owner = owner;
        m_updating = false;
    }

    protected boolean startUpdates(LocationManager locationManager, int minTime, int minDistance)
    {
        // Update if we're not already updating
        try
        {
            if (!m_updating)
            {
                // Set before requesting so a failure can roll it back; the method returns false
                // only when the request threw.
                m_updating = true;
                locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, minTime, minDistance, this);
            }
        }
        catch (Throwable t)
        {
            m_updating = false;
            Logger.logThrowable(t, false);
        }

        // Done
        return m_updating;
    }

    protected void stopUpdates(LocationManager locationManager)
    {
        if (m_updating)
        {
            try
            {
                locationManager.removeUpdates(this);
            }
            catch (Throwable t)
            {
                Logger.logThrowable(t, false);
            }
            // Reset even when removeUpdates fails, so the next start registers again.
            m_updating = false;
        }
    }

    @Override
    public void onLocationChanged(Location location)
    {
        // The result of reportLocation is ignored: an accepted passive fix still replaces the
        // controller's last location and reaches its listener, but changes no status.
        try
        {
            // Sanity check
            if (location != null)
            {
                // Try to report location
                m_owner.reportLocation("PASSIVE", location);
            }
        }
        catch (Throwable t)
        {
            Logger.logThrowable(t, false);
        }
    }

    @Override
    public void onProviderDisabled(String provider)
    {
        Logger.log(3, "[ProviderPassive::onProviderDisabled] - " + provider);
    }

    @Override
    public void onProviderEnabled(String provider)
    {
        Logger.log(3, "[ProviderPassive::onProviderEnabled] - " + provider);
    }

    /**
     * Logs only; no status value is recorded for the passive provider.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
        if (LocationProvider.OUT_OF_SERVICE == status)
        {
            Logger.log(3, "[ProviderPassive::onStatusChanged] - OUT_OF_SERVICE, " + provider);
        }
        else if (LocationProvider.TEMPORARILY_UNAVAILABLE == status)
        {
            Logger.log(3, "[ProviderPassive::onStatusChanged] - TEMPORARILY_UNAVAILABLE, " + provider);
        }
        else if (LocationProvider.AVAILABLE == status)
        {
            Logger.log(3, "[ProviderPassive::onStatusChanged] - AVAILABLE, " + provider);
        }
        else
        {
            Logger.log(3, "[ProviderPassive::onStatusChanged] - UNKNOWN(" + status + "), " + provider);
        }
    }

    final TrackingControllerImpl m_owner;
    /**
     * Guards startUpdates against registering this listener twice.
     */
    protected boolean m_updating;
}
