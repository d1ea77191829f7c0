package com.briroto.android.hal;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import com.briroto.android.net.Logger;

/**
 * GPS listener for TrackingControllerImpl. An accepted fix switches network updates off, and losing GPS
 * starts the timer that brings them back.
 */
class GpsListener
        implements LocationListener
{
    GpsListener(TrackingControllerImpl owner)
    {
        m_owner = owner;
        m_updating = false;
    }

    protected boolean startUpdates(LocationManager locationManager, long minTime, float minDistance)
    {
        // Update if we're not already updating
        try
        {
            if (!m_updating)
            {
                // The flag is set before the request so a failed request can reset it in the catch
                // block.
                m_updating = true;
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, this);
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
                Logger.log(3, "[ProviderGps::stop] Updates removed");
            }
            catch (Throwable t)
            {
                Logger.logThrowable(t, false);
            }
            m_updating = false;
        }

        // Stop timers
        m_owner.stopIdleTimer();

        // Not fixed
        m_owner.m_gpsFixed = false;
    }

    @Override
    public void onLocationChanged(Location location)
    {
        try
        {
            if (location != null)
            {
                // Try to report location
                boolean reported = m_owner.reportLocation("GPS", location);

                // Only an accepted fix changes the status
                if (reported)
                {
                    // Provider is fixed, update status
                    m_owner.setGpsStatus(3);

                    // Since we're fixed, stop the idle timer
                    m_owner.stopIdleTimer();

                    // We have a fix
                    m_owner.m_gpsFixed = true;

                    // Provider is fixed, stop network
                    m_owner.stopNetwork();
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
        Logger.log(3, "[ProviderGps::onProviderDisabled] - " + provider);

        // If updating with GPS (ok)
        if (m_updating)
        {
            // Set "idle" timer incase service restarts
            m_owner.startIdleTimer();
        }

        // Update status
        m_owner.setGpsStatus(2);
    }

    @Override
    public void onProviderEnabled(String provider)
    {
        Logger.log(3, "[ProviderGps::onProviderEnabled] - " + provider);

        // Update status
        m_owner.setGpsStatus(1);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
        if (LocationProvider.OUT_OF_SERVICE == status)
        {
            Logger.log(3, "[ProviderGps::onStatusChanged] - OUT_OF_SERVICE, " + provider);
            m_owner.setGpsStatus(4);
        }
        else if (LocationProvider.TEMPORARILY_UNAVAILABLE == status)
        {
            Logger.log(3, "[ProviderGps::onStatusChanged] - TEMPORARILY_UNAVAILABLE, " + provider);
            m_owner.setGpsStatus(4);
        }
        else if (LocationProvider.AVAILABLE == status)
        {
            Logger.log(3, "[ProviderGps::onStatusChanged] - AVAILABLE, " + provider);
            m_owner.setGpsStatus(1);
        }
        else
        {
            Logger.log(3, "[ProviderGps::onStatusChanged] - UNKNOWN(" + status + "), " + provider);
        }

        // If out of service with GPS (ok)
        if (LocationProvider.AVAILABLE != status)
        {
            Logger.log(3, "[ProviderGps::onStatusChanged] Not AVAILABLE");

            // Set "idle" timer incase service restarts
            if (m_updating)
            {
                m_owner.startIdleTimer();
            }
        }
    }

    final TrackingControllerImpl m_owner;
    protected boolean m_updating;

}
