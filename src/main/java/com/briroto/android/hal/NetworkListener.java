/*
 * Receives network-provider fixes for a TrackingControllerImpl, forwards each one to
 * reportLocation and turns provider events into setNetworkStatus calls: 3 after an accepted fix, 2
 * when disabled, 1 when enabled or available, 4 when out of service or temporarily unavailable.
 * startUpdates and stopUpdates register and unregister this object at most once, guarded by
 * m_updating.
 */
package com.briroto.android.hal;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import com.briroto.android.net.Logger;

class NetworkListener
        implements LocationListener
{
    NetworkListener(TrackingControllerImpl owner)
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
                // Set before the request so a throwing request can reset it; a repeat call while
                // registered does nothing and returns true.
                m_updating = true;
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, minDistance, this);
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
            // Cleared even if removeUpdates throws, so a later startUpdates registers again.
            m_updating = false;
        }
    }

    /**
     * reportLocation returns true only when a listener is set and isBetterLocation accepts the
     * fix; unlike GpsListener, an accepted network fix neither stops other providers nor touches
     * the idle timer.
     */
    @Override
    public void onLocationChanged(Location location)
    {
        // Exceptions are logged here instead of propagating out of the LocationManager callback.
        try
        {
            // Sanity check
            if (location != null)
            {
                // Try to report location
                boolean reported = m_owner.reportLocation("NETWORK", location);

                // Only an accepted fix changes the status
                if (reported)
                {
                    // Provider is fixed, update status
                    m_owner.setNetworkStatus(3);
                }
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
        Logger.log(3, "[ProviderNetwork::onProviderDisabled] - " + provider);

        // Set new status
        m_owner.setNetworkStatus(2);
    }

    @Override
    public void onProviderEnabled(String provider)
    {
        Logger.log(3, "[ProviderNetwork::onProviderEnabled] - " + provider);

        // Set new status
        m_owner.setNetworkStatus(1);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
        if (LocationProvider.OUT_OF_SERVICE == status)
        {
            Logger.log(3, "[ProviderNetwork::onStatusChanged] - OUT_OF_SERVICE, " + provider);
            m_owner.setNetworkStatus(4);
        }
        else if (LocationProvider.TEMPORARILY_UNAVAILABLE == status)
        {
            Logger.log(3, "[ProviderNetwork::onStatusChanged] - TEMPORARILY_UNAVAILABLE, " + provider);
            m_owner.setNetworkStatus(4);
        }
        else if (LocationProvider.AVAILABLE == status)
        {
            Logger.log(3, "[ProviderNetwork::onStatusChanged] - AVAILABLE, " + provider);
            m_owner.setNetworkStatus(1);
        }
        else
        {
            // Unrecognized status values are only logged; the network status stays as it was.
            Logger.log(3, "[ProviderNetwork::onStatusChanged] - UNKNOWN(" + status + "), " + provider);
        }
    }

    final TrackingControllerImpl m_owner;
    /**
     * True between a successful request and stopUpdates; prevents registering this listener twice.
     */
    protected boolean m_updating;

}
