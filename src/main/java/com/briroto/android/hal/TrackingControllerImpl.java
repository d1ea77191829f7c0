package com.briroto.android.hal;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;

import com.briroto.android.core.ObjectFactory;
import com.briroto.android.core.PositionListener;
import com.briroto.android.core.ShareOptions;
import com.briroto.android.core.TrackingController;
import com.briroto.android.net.LocationRecord;
import com.briroto.android.net.Logger;

/**
 * Merges GPS, network and passive providers into one stream for a single PositionListener. Only
 * fixes that beat the last accepted one are reported, and one combined status is kept from the GPS
 * and network statuses.
 */
class TrackingControllerImpl
        implements TrackingController
{
    public TrackingControllerImpl(Context context)
    {
        m_context = context;
        // Statuses start at 1, the value the listeners set on enable or AVAILABLE, so the first
        // change to 3, 2 or 4 is reported.
        m_providerStatus = 1;
        m_networkStatus = 1;
        m_gpsStatus = 1;
        // Built without a Looper argument, so this constructor must run on a thread that has a
        // Looper; the idle timer runs on that thread.
        m_handler = new Handler();
        m_lastLocation = null;
        m_gpsFixed = false;
        // With null settings, network and GPS are on and passive is off. Since no manager exists
        // yet, no provider is started here.
        configure(null);
    }

    @Override
    public void start()
    {
        boolean ok = false;
        // Calling start again while started does nothing. Any failure rolls back through stop so
        // isStarted stays false.
        if (m_locationManager == null)
        {
            try
            {
                // Access to location manager
                m_locationManager = (LocationManager)(m_context.getSystemService(Context.LOCATION_SERVICE));

                // Request updates from all providers
                startGps();
                startNetwork();
                startPassive();
                ok = true;
            }
            catch (Throwable t)
            {
                Logger.logThrowable(t, false);
            }
            finally
            {
                if (!ok)
                {
                    // Undoes any providers that did start before the failure; m_locationManager is
                    // already set here, so stop does run.
                    stop();
                }
            }
        }
    }

    public void stop()
    {
        if (m_locationManager != null)
        {
            try
            {
                // Stop network updates
                stopNetwork();

                // Stop GPS provider
                stopGps();

                // Stop passive listener
                stopPassive();
            }
            catch (Throwable t)
            {
                Logger.logThrowable(t, false);
            }
            // Cleared even if stopping threw, so start can be called again afterwards.
            m_locationManager = null;
        }
    }

    @Override
    public boolean isStarted()
    {
        return (m_locationManager != null);
    }

    @Override
    public void addListener(PositionListener listener)
    {
        // Keeps only one listener; a second call replaces the first.
        m_listener = listener;
    }

    @Override
    public void configure(ShareOptions settings)
    {
        // Memorize settings and update
        m_settings = settings;
        if (m_settings != null)
        {
            // Source bits: 1 = network, 2 = GPS, 4 = passive
            int source = m_settings.getSource();
            m_networkEnabled = ((source & 1)!=0);
            m_gpsEnabled = ((source & 2)!=0);
            m_passiveEnabled = ((source & 4)!=0);
        }
        else
        {
            m_networkEnabled = true;
            m_gpsEnabled = true;
            m_passiveEnabled = false;
        }

        // Sync
        restartProviders();
    }

    public static ShareOptions createSettings(int mode)
    {
        switch (mode)
        {
            // Mode 0 differs from modes 1 to 3 only in the second argument. Any other mode returns
            // null, which configure treats as the defaults.
            case 0:
                return ObjectFactory.newTimeSpec(mode, 1, 3, 0.0, 0);
            case 1:
                return ObjectFactory.newTimeSpec(mode, 0, 3, 0.0, 0);
            case 2:
                return ObjectFactory.newTimeSpec(mode, 0, 3, 0.0, 0);
            case 3:
                return ObjectFactory.newTimeSpec(mode, 0, 3, 0.0, 0);
        }

        // Invalid input
        return null;
    }


    /**
     * Turns a platform fix into a LocationRecord, using NaN for fields the fix does not have, and
     * passes it on only if it beats the last accepted fix. Returns whether it was passed on, and
     * the listeners use that to change status.
     */
    protected boolean reportLocation
            (String provider, Location location)
    {
        // Prepare location record
        LocationRecord loc = new LocationRecord
                (location.getTime(),
                        location.getLatitude(),
                        location.getLongitude(),
                        location.hasSpeed() ? location.getSpeed() : Float.NaN,
                        location.hasBearing() ? location.getBearing() : Float.NaN,
                        location.hasAltitude() ? (float)location.getAltitude() : Float.NaN,
                        location.hasAccuracy() ? location.getAccuracy() : Float.NaN,
                        Float.NaN);

        // Log location
        int level = Logger.getLevel();
        if (level <= 1)
        {
            Logger.log(1,
                    "[" + provider + "/" + location.getProvider() + "] " +
                            Logger.formatLocation(loc));
        }

        // Try to report location
        boolean reported = false;
        // With no listener, nothing is recorded as accepted, so the first fix after a listener is
        // attached is always reported.
        if (m_listener != null)
        {
            // Check if improved location
            if (isBetterLocation(location, m_lastLocation))
            {
                // Report improved location
                m_lastLocation = location;
                m_listener.onFixUpdated(loc);
                reported = true;
            }
        }

        // Done
        return reported;
    }

    private void setProviderStatus(int status)
    {
        // Is this a change?
        if (status != m_providerStatus)
        {
            // Update status and report new status to listener
            m_providerStatus = status;
            if (m_listener != null)
            {
                m_listener.onStatusChanged(m_providerStatus);
            }
        }
    }

    /**
     * Combines the two statuses. Agreement wins, then any fixed (3), then any enabled (1),
     * otherwise error (4). For example, network 2 and GPS 4 gives 4, while network 1 and GPS 4
     * gives 1.
     */
    private void updateProviderStatus()
    {
        // If both network and GPS have the same state, use it, otherwise calculate a new state
        if (m_networkStatus == m_gpsStatus)
        {
            // In agreement, use it
            setProviderStatus(m_gpsStatus);
        }
        else if (3 == m_networkStatus || 3 == m_gpsStatus)
        {
            // At least one of them has a fix, we'll use it
            setProviderStatus(3);
        }
        else if (1 == m_networkStatus || 1 == m_gpsStatus)
        {
            // No fix, but at least one of them is enabled
            setProviderStatus(1);
        }
        else
        {
            // Neither provider is usable. Report error status.
            setProviderStatus(4);
        }
    }

    protected void setNetworkStatus(int status)
    {
        // Is this a change?
        if (status != m_networkStatus)
        {
            m_networkStatus = status;
            updateProviderStatus();
        }
    }

    protected void setGpsStatus(int status)
    {
        // Is this a change?
        if (status != m_gpsStatus)
        {
            m_gpsStatus = status;
            updateProviderStatus();
        }
    }

    /**
     * Network is not started while GPS has a fix; the idle timer or stopGps clears m_gpsFixed so
     * it can start again.
     */
    protected void startNetwork()
    {
        // Ignore this request if GPS is active or we are already listening to network. There is no
        // point of acquiring a second fix if GPS results are already coming in to process.
        boolean gpsActive = m_gpsFixed;
        boolean alreadyListening = (m_networkListener != null);
        boolean enabled = m_networkEnabled;
        if (!gpsActive && !alreadyListening && enabled)
        {
            // Start requesting network updates
            m_networkListener = new NetworkListener(this);
            // Zero time and zero distance ask for every update the provider gives.
            m_networkListener.startUpdates(m_locationManager, 0, 0);
        }
    }

    protected void stopNetwork()
    {
        // Stop listening to network updates
        if (m_networkListener != null)
        {
            m_networkListener.stopUpdates(m_locationManager);
            m_networkListener = null;
        }
    }

    protected void startPassive()
    {
        // Ignore this request if already listening
        boolean alreadyListening = (m_passiveListener != null);
        boolean enabled = m_passiveEnabled;
        if (!alreadyListening && enabled)
        {
            // Start requesting passive updates
            m_passiveListener = new PassiveListener(this);
            m_passiveListener.startUpdates(m_locationManager, 0, 0);
        }
    }

    protected void stopPassive()
    {
        // Stop listening to passive updates
        if (m_passiveListener != null)
        {
            m_passiveListener.stopUpdates(m_locationManager);
            m_passiveListener = null;
        }
    }

    /**
     * The GPS request passes getDuration as the minimum time and getLatitude, cast to float, as
     * the minimum distance; both are 0 without settings.
     */
    protected void startGps()
    {
        // Ignore this request if already listening
        boolean alreadyListening = (m_gpsListener != null);
        boolean enabled = m_gpsEnabled;
        if (!alreadyListening && enabled)
        {
            // Extract requested values, defaults if there are no settings
            long duration = 0;
            float latitude = 0.0f;
            if (m_settings != null)
            {
                duration = m_settings.getDuration();
                latitude = (float)m_settings.getLatitude();
            }

            // Start requesting GPS updates
            m_gpsListener = new GpsListener(this);
            m_gpsListener.startUpdates(m_locationManager, duration, latitude);
        }
    }

    protected void stopGps()
    {
        // Stop listening to GPS updates
        if (m_gpsListener != null)
        {
            // Stop listening
            m_gpsListener.stopUpdates(m_locationManager);
            m_gpsListener = null;
        }
    }

    /**
     * Posts a single 10 second timer. If posting fails the field is cleared so a later call can
     * try again.
     */
    protected void startIdleTimer()
    {
        // Start the idle timer if it's not already running.
        if (m_idleTimer == null)
        {
            Logger.log(1, "[LocationProvider] Starting location timer");
            m_idleTimer = new LocationTimer(this);
            if (!m_handler.postDelayed(m_idleTimer, 10 * 1000))
            {
                m_idleTimer = null;
            }
        }
    }

    protected void stopIdleTimer()
    {
        // Stop idle timer
        if (m_idleTimer != null)
        {
            Logger.log(1, "[LocationProvider] Stopping location timer");
            // Cancels the timer only if it has not yet run; LocationTimer clears the field itself
            // when it fires.
            m_handler.removeCallbacks(m_idleTimer);
            m_idleTimer = null;
        }
    }

    /**
     * Stopping GPS also stops the idle timer and clears m_gpsFixed, so network can start again in
     * the same pass. Providers restart only while started.
     */
    protected void restartProviders()
    {
        // Stop providers
        stopGps();
        stopNetwork();
        stopPassive();

        // Reset last location
        m_lastLocation = null;

        // Restart if enabled
        if (m_locationManager!=null)
        {
            startGps();
            startNetwork();
            startPassive();
        }
    }

    /**
     * A fix more than two minutes newer always wins, and one more than two minutes older always
     * loses. Otherwise the more accurate fix wins. For equal or lower accuracy, an older fix
     * loses, and a newer fix loses if it is over 200 less accurate or comes from another provider.
     */
    protected boolean isBetterLocation(Location location, Location currentBestLocation)
    {
        boolean isBetter = (currentBestLocation == null);
        if (!isBetter)
        {
            // Assume better until shown otherwise
            isBetter = true;

            // Try to use age information to filter really old locations
            long timeDelta = location.getTime() - currentBestLocation.getTime();
            boolean isSignificantlyNewer = timeDelta > MAX_FIX_AGE_MS;
            boolean isSignificantlyOlder = timeDelta < -MAX_FIX_AGE_MS;
            boolean isNewer = timeDelta > 0;

            // If we are using 'old' information, start comparing values now
            if (!isSignificantlyNewer)
            {
                // Pretty sure we cannot use really old location data
                if (isSignificantlyOlder)
                {
                    isBetter = false;
                }
                else
                {
                    // Check if the new position has a better accuracy
                    int accuracyDelta = (int)(location.getAccuracy() - currentBestLocation.getAccuracy());
                    boolean isLessAccurate = accuracyDelta > 0;
                    boolean isMoreAccurate = accuracyDelta < 0;
                    boolean isSignificantlyLessAccurate = accuracyDelta > 200;

                    // Check if the old and new location are from the same provider.
                    boolean isFromSameProvider = sameProvider(location.getProvider(), currentBestLocation.getProvider());

                    // Always give preference to more accurate results. Otherwise a newer fix wins unless it is
                    // less accurate; a slightly less accurate newer fix still wins if it comes from the same provider.
                    if (!isMoreAccurate)
                    {
                        if ((!isNewer || isLessAccurate)
                                && (!isNewer || isSignificantlyLessAccurate || !isFromSameProvider))
                        {
                            isBetter = false;
                        }
                    }
                }
            }
        }

        // Done
        return isBetter;
    }

    private boolean sameProvider(String provider1, String provider2)
    {
        return (provider1==null ? provider2==null : provider1.equals(provider2));
    }

    /**
     * Every status constant is 0 and none matches the codes actually used (1 to 4).
     */
    public static final int STATUS_IDLE = 0;
    public static final int STATUS_PAUSED = 0;
    public static final int STATUS_ACTIVE = 0;
    public static final int STATUS_DISABLED = 0;
    public static final int STATUS_ENABLED = 0;
    public static final int STATUS_FIXED = 0;

    private static final int MAX_FIX_AGE_MS = 2 * 60 * 1000;

    private Context m_context;
    private LocationManager m_locationManager;
    private int m_providerStatus;
    private int m_networkStatus;
    private int m_gpsStatus;
    private NetworkListener m_networkListener;
    private PassiveListener m_passiveListener;
    private GpsListener m_gpsListener;
    private PositionListener m_listener;
    private ShareOptions m_settings;
    private Handler m_handler;
    LocationTimer m_idleTimer;
    private Location m_lastLocation;
    boolean m_gpsFixed;
    private boolean m_gpsEnabled;
    private boolean m_networkEnabled;
    private boolean m_passiveEnabled;
}
