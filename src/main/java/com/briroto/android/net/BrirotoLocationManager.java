package com.briroto.android.net;

import com.briroto.android.api.EventListener;
import com.briroto.android.api.BrirotoClient;
import com.briroto.android.api.Listener;
import com.briroto.android.api.GObservable;
import com.briroto.android.core.GArray;
import com.briroto.android.core.LocationFix;
import com.briroto.android.core.Place;
import com.briroto.android.core.PlaceCollection;
import com.briroto.android.core.ShareOptions;
import com.briroto.android.core.TrackingController;
import com.briroto.android.hal.PhoneUtil;
import com.briroto.android.hal.PlatformFactory;
import com.briroto.android.hal.VectorArray;

import java.util.Enumeration;

/**
 * Manages the location provider, the sharing profiles and the filtering of
 * incoming location fixes.
 * @private
 */
class BrirotoLocationManager implements ShareListener
{
    private static final int ACCURACY_MULTIPLIER = 2;
    private static final int ACCURACY_THRESHOLD = 100;
    /**
     * This works out to 200 m. It is the maximum accuracy used until a profile gives a larger one.
     */
    private static final int DEFAULT_MAX_ACCURACY = (ACCURACY_THRESHOLD * ACCURACY_MULTIPLIER);
    /**
     * 30 minutes. A first fix older than this is rejected.
     */
    private static final long MAX_LOCATION_AGE_MS = (1000 * 60 * 30);

    @Override
    public LocationFix getLocation()
    {
        return lastLocation;
    }

    @Override
    public int incrementActiveCount()
    {
        activeCount++;
        // The session is notified only on the change from 0 to 1.
        if ((1 == activeCount) && (null != session))
        {
            session.onResume();
        }

        return activeCount;
    }

    @Override
    public int decrementActiveCount(boolean reset)
    {
        // A decrement that is not matched by an earlier increment returns -1 and leaves the count
        // unchanged.
        if (0 == activeCount)
        {
            return -1;
        }

        if (reset)
        {
            activeCount = 0;
        }
        else
        {
            activeCount--;
        }

        if ((0 == activeCount) && (null != session))
        {
            // The session is notified when the count returns to zero, whether by a reset or by the
            // last decrement.
            session.onResume();
        }

        return activeCount;
    }

    @Override
    public void setTrackingController(TrackingController provider)
    {
        // Bail if we don't have a provider.
        if (null == provider)
        {
            return;
        }

        // Remember current activity state.
        boolean wasRunning = running;

        // Remove old provider.
        if (null != this.provider)
        {
            // Stop tracking - we don't want any callbacks while we
            // are manipulating providers.
            stopTracking();

            // Remove listener callback.
            this.provider.addListener(null);
        }

        // Remember provider.
        this.provider = provider;

        // Make sure provider is stopped.
        this.provider.stop();
        // Add listener callback.
        this.provider.addListener(PhoneUtil.wrap(this));

        // This should update running appropriately - will bump activity as necessary.
        updateProfile(true);

        // Restart if previously running.
        if (wasRunning)
        {
            // Tracking restarts only if it was running before the swap. updateProfile may already
            // have started it, in which case startTracking does nothing.
            startTracking();
        }
    }

    @Override
    public void setPlaceCollection(PlaceCollection places)
    {
        // Bail if no place list supplied.
        if (null == places)
        {
            return;
        }

        // Store off old list if any - inject into new list.
        GArray<Place> oldList = null;
        if (null != sink)
        {
            // Remove ourselves as a listener.
            sink.addListener(null);

            // Save off places.
            oldList = sink.getPlaces();
        }

        // Hang onto place list.
        sink = places;

        // Attach ourselves as a listener.
        sink.addListener(PhoneUtil.wrap(this));

        // Inject old entries if necessary.
        if (null != oldList)
        {
            // Places held by the old collection are carried into the new one, so switching
            // collections keeps them.
            sink.addAllPlaces(oldList);
        }

        // Inject cached location if necessary.
        if (null != lastLocation)
        {
            // The new collection is primed with the current fix so it does not wait for the next
            // update.
            sink.addFix(lastLocation);
        }
    }

    /**
     * Number of callers that currently hold location updates on.
     */
    @Override
    public int getCountFor(boolean activeOnly)
    {
        return activeCount;
    }

    /**
     * Update interval of the current profile, 0 without one.
     */
    @Override
    public int getInterval()
    {
        ShareOptions profile = getShareOptions();
        return (null == profile) ? 0 : profile.getInterval();
    }

    /**
     * Duration of the current profile, 0 without one.
     */
    @Override
    public int getDuration()
    {
        ShareOptions profile = getShareOptions();
        return (null == profile) ? 0 : profile.getDuration();
    }

    @Override
    public int getPermissionState()
    {
        return permissionState;
    }

    @Override
    public void setTrackingEnabled(boolean enabled)
    {
        filterEnabled = enabled;
    }

    @Override
    public boolean isEnabled()
    {
        return filterEnabled;
    }

    @Override
    public void setSession(Session session)
    {
        // Store reference to session.
        this.session = session;

        // Store time source.
        clock = this.session.getClock();

        // Store access to settings.
        settings = this.session.getListener();

        // Listen for settings changes.
        sessionListener = new SessionRefreshListener();
        // The cast assumes the session's settings object is a SettingsStore.
        SettingsStore settings = (SettingsStore) this.session.getSettings();
        settings.addListener(sessionListener);
    }

    @Override
    public void stop()
    {
        // Remove listener for session up / down.
        SettingsStore settings = (SettingsStore) session.getSettings();
        settings.removeListener(sessionListener);
        sessionListener = null;

        // If we are currently running, stop.
        stopTracking();

        // Clear profiles.
        resetProfiles();

        // Remove settings reference.
        this.settings = null;

        // Clear out session / time source.
        clock = null;
        session = null;
    }

    @Override
    public void setActive(boolean active)
    {
        // Reassess active profile (this affects the sharing profile).
        updateProfile(false);
    }

    @Override
    public void addPlace(Place place)
    {
        sink.addPlace(place);
    }

    @Override
    public void removePlace(Place place)
    {
        sink.removePlace(place);
    }

    //--------------------------------------------------------------------------------------------
    // DATA PROVIDER MANAGEMENT
    //--------------------------------------------------------------------------------------------

    @Override
    public void setEnabled(boolean enabled)
    {
        if (null != session)
        {
            // This is basically a shim over the tracking state setting.
            updateRunning(enabled);

            // Update our sharing profile.
            updateProfile(false);
        }
    }

    /**
     * Determines whether we even want to be running.
     */
    public boolean canRun(boolean enabled)
    {
        // Determine whether we can run or not.
        return (settings.isReady() &&
                 ((session.isActive() && (activeCount > 0)) || enabled));
    }

    /**
     * Tries to start the provider, depending on whether we want to be running or not
     * and the mode of the current active sharing profile.
     * @param enabled Supplies the initial enabled state.
     */
    private void updateRunning(boolean enabled)
    {
        // Get current mode.
        int mode = (null != profile ? profile.getMode() : 0);

        // Determine new running state.
        boolean shouldRun = canRun(enabled) && (0 == mode);

        // Determine if we want to change state.
        if (shouldRun)
        {
            // Are we stopped?
            startTracking();
        }
        else
        {
            // Are we running?
            stopTracking();
        }
    }

    /**
     * Starts the data provider, unless it is already running.
     */
    private void startTracking()
    {
        if (!running)
        {
            // We are now running.
            running = true;

            // Start the provider.
            Logger.log(3, "[LocationManager] Started");
            // provider must be set before the first start, because nothing here checks it for
            // null.
            provider.start();

            // Inject cached location.
            sink.addFix(lastLocation);
        }
    }

    /**
     * Stops the data provider, if it is running, and drops the cached location.
     */
    private void stopTracking()
    {
        if (running)
        {
            // Update our state.
            running = false;

            Logger.log(3, "[LocationManager] Stopped");

            // Stop the provider.
            provider.stop();

            // The cached fix is dropped and firstFixSeen is cleared, so after a restart the next
            // fix goes through the age check again.
            lastLocation = null;
            firstFixSeen = false;

            // Dispatch an event.
            onEvent(session, 8, 512, null);
        }
    }

    //--------------------------------------------------------------------------------------------
    // LOCATION PROFILE CONFIGURATION SUPPORT
    //--------------------------------------------------------------------------------------------

    /**
     * Clears list of known profiles and reverts to default state.
     */
    private void resetProfiles()
    {
        profiles = new VectorArray<>();

        // Reset profile state.
        profileIndex = -1;

        // No active profile.
        profile = null;
    }

    /**
     * Enables / disables use of the profile structures.
     *
     * @param       enabled true means profiles are enabled; false means they are disabled
     */
    @Override
    public void setProfilesEnabled(boolean enabled)
    {
        // Do we want to enable?
        if (enabled)
        {
            // Are we currently disabled?
            if (0 == profiles.size())
            {
                // Yep...
                // Populate with default profiles.
                for (int i = 0; i < 4; ++i)
                {
                    // Profile slots 0 to 3 match the indices that computeProfile and parseState
                    // use.
                    profiles.addElement(PlatformFactory.createShareOptions(i));
                }

                // Trigger an update to the active profile.
                updateProfile(true);
            }
        }
        else
        {
            // Are we currently enabled?
            if (0 != profiles.size())
            {
                // Yep...
                resetProfiles();
                // With profiles cleared, profile is null, so the provider receives a null
                // configuration and maxAccuracy returns to its default.
                applyProfile();
            }
        }
    }

    /**
     * Checks if location profiles are enabled or not.
     *
     * @return      true if location profiles are being used; otherwise false
     */
    @Override
    public boolean isUpdating()
    {
        return (0 != profiles.size());
    }

    /**
     * Replaces the location sharing profile at the profile's own index.
     *
     * @param       p profile to store
     * @return      false if the profile's index is out of range
     */
    @Override
    public boolean applyShareOptions(ShareOptions p)
    {
        // Validate index
        int index = p.getInterval();
        // The index is rejected when profiles are disabled (the list is empty) or it lies outside
        // the slots.
        if (index < 0 || index >= profiles.size())
        {
            return false;
        }

        // Add profile
        profiles.setElementAt(p, index);

        // Do we need to apply this?
        if ((index == profileIndex) && ((null == profile) || !profile.equals(p)))
        {
            // Switch to new profile...
            profile = p;

            applyProfile();
        }

        return true;
    }

    /**
     * Returns active profile.
     *
     * @return      current active profile
     */
    @Override
    public ShareOptions getShareOptions()
    {
        return profile;
    }

    /**
     * Retrieves specified location profile.
     *
     * @param       index index of the profile to retrieve
     * @return      specified profile
     */
    @Override
    public ShareOptions getShareOptionsAt(int index)
    {
        if (index < 0 || index >= profiles.size())
        {
            return null;
        }
        else
        {
            return(profiles.elementAt(index));
        }
    }

    /**
     * Computes a new profile. If we have the force parameter set or if new
     * profile is different than the current one, the new one is selected and
     * updates are broadcasted.
     *
     * @param       force causes profile to be updated regardless
     */
    private void updateProfile(boolean force)
    {
        // Do we have profiles?
        if (0 == profiles.size())
        {
            return;
        }

        // Determine which index to use.
        int index = computeProfile();

        // Are we changing?
        if ( (index != profileIndex) || force )
        {
            Logger.log(3,
                       "[LocationManager.updateProfile] New profile: " + PhoneUtil.toString(index));

            // Store off new profile index.
            profileIndex = index;

            // Store off related type.
            profile = profiles.elementAt(profileIndex);

            // Apply the new profile.
            applyProfile();

            // Report the change to the session stats.
            session.getAnalytics().logEvent(PhoneUtil.createString("location"),
                                                           PhoneUtil.createString("profile"),
                                                           PhoneUtil.toString(index));

            // Notify listeners.
            onEvent(session, 8, 256, profile);
        }
    }

    /**
     * Selects sharing profile based on our current application state.
     *
     * @return      the ordinal of the profile to use
     */
    private int computeProfile()
    {
        TicketStore tickets = (TicketStore) session.getTicketStore();
        int index;
        if (tickets.hasPendingTickets())
        {
            // The profile index is chosen by priority: viewed share gives 3, unviewed share gives
            // 2, active session gives 1, otherwise 0.
            index = tickets.isLoaded() ? 3
                                       : 2;
        }
        else if (session.isActive())
        {
            index = 1;
        }
        else
        {
            index = 0;
        }

        return index;
    }

    /**
     * Applies current profile - rather than storing these proper values, we
     * just hand the cached profile object down to the underlying provider. If it
     * can't make sense of them, so be it.
     */
    private void applyProfile()
    {
        // Update running state.
        updateRunning(session.isReady());

        // Give the profile to the provider and let it apply as it sees fit.
        provider.configure(profile);

        // Store interesting bits.
        updateMaxAccuracy(profile);
    }

    //--------------------------------------------------------------------------------------------
    // Callbacks from ShareListener
    //--------------------------------------------------------------------------------------------

    /**
     * Receives location fixes as they are generated by the underlying provider.
     *
     * @param       location fix generated by the underlying provider.
     */
    @Override
    public void onFixUpdated(LocationFix location)
    {
        // Bail if the fix has no location.
        if ((null == location) || !location.hasLocation())
        {
            return;
        }

        // Filter only if enabled.
        deliverLocation(location, filterEnabled ? passesFilter((LocationUpdate) location) : true);
    }

    @Override
    public void onStatusChanged(int permissionState)
    {
        // Bail if we don't have session.
        if (null == session)
        {
            return;
        }

        // See if we have any new state.
        if (permissionState != this.permissionState)
        {
            this.permissionState = permissionState;

            // Send event.
            onEvent(session, 8, 1, null);

            // Report the state to the session stats.
            String gpEventStr;
            switch (this.permissionState)
            {
                default:
                    gpEventStr = PhoneUtil.createString("undetermined");
                    break;

                case 2:
                    gpEventStr = PhoneUtil.createString("denied");
                    break;

                case 3:
                    gpEventStr = PhoneUtil.createString("acquired");
                    break;

                case 4:
                    gpEventStr = PhoneUtil.createString("error");
                    break;
            }

            session.getAnalytics().logEvent(PhoneUtil.createString("location"),
                                                           PhoneUtil.createString("state"),
                                                           gpEventStr);
        }
    }

    /**
     * Callback to receive notifications of relevant place updates.
     *
     * @param       place    place which just got updated
     */
    @Override
    public void onPlaceUpdated(Place place)
    {
        if (null != session)
        {
            // Send event.
            onEvent(session, 8, 16, place);
        }
    }

    /**
     * Callback to receive notifications of relevant place removals.
     *
     * @param       place    place which is about to be removed
     */
    @Override
    public void onPlaceRemoved(Place place)
    {
        if (null != session)
        {
            // Send event.
            onEvent(session, 8, 32, place);
        }
    }

    //--------------------------------------------------------------------------------------------
    // INTERNAL CALLBACK SUPPORT
    //--------------------------------------------------------------------------------------------

    /**
     * Initiates the internal processing of a location update, either from a
     * provider or from outside the library.
     *
     * @param       location being handed into the location manager
     */
    protected void deliverLocation(LocationFix location, boolean passesFilter)
    {
        // Do we have a session?
        if (null != session)
        {
            // Are we on the main thread?
            if (!session.getScheduler().isActive())
            {
                // The filter result is passed along with the fix, so the filter is not run again
                // on the main thread.
                Logger.log(3, "[LocationManager] Worker thread location");

                // No, so we need to bump onto the right thread by posting to the dispatcher.
                session.getScheduler().post(new LocationDeliveryTask(PhoneUtil.wrap(this),
                                                        location,
                                                        passesFilter));
            }
            else
            {
                // Handle the update.
                if (passesFilter)
                {
                    acceptLocation(location);
                }
                else
                {
                    queueLocation(location);
                }
            }
        }
    }

    /**
     * Handler for a location that has passed the filter.
     *
     * NOTE: Must be called on the main thread.
     *
     * @param       location      location that passed the filter
     */
    private void acceptLocation(LocationFix location)
    {
        Logger.logLocation(location);

        // Cache new location.
        lastLocation = location;

        // Process any place storage.
        sink.addFix(lastLocation);

        // Stuff in the parent session.
        session.addHandler(location);
    }

    /**
     * Handler for a location that failed the filter.
     *
     * NOTE: Must be called on the main thread.
     *
     * @param       location      location that failed the filter
     */
    private void queueLocation(LocationFix location)
    {
        // A fix that fails the filter is handed to the session and is not cached or sent to
        // places.
        session.removeHandler(location);
    }

    //--------------------------------------------------------------------------------------------
    // OUTLIER FILTER SUPPORT
    //--------------------------------------------------------------------------------------------

    /**
     * Clears out internal accuracy bits for a fresh start.
     */
    private void resetAccuracy()
    {
        // Reset maximum accuracy.
        maxAccuracy = BrirotoLocationManager.DEFAULT_MAX_ACCURACY;
    }

    /**
     * Stores off interesting bits from the given profile.
     *
     * @param       profile to extract bits from
     */
    private void updateMaxAccuracy(ShareOptions profile)
    {
        // Start with the accuracy threshold.
        double estimatedAccuracy = BrirotoLocationManager.ACCURACY_THRESHOLD;

        if (null != profile)
        {
            // Did we specify a bad enough accuracy?  If not, use the threshold.
            double specifiedAccuracy = profile.getLongitude();
            if (specifiedAccuracy > estimatedAccuracy)
            {
                estimatedAccuracy = specifiedAccuracy;
            }
            else
            {
                estimatedAccuracy = profile.getLatitude();
                // The negated test also maps a NaN accuracy to the threshold.
                if (!(estimatedAccuracy > BrirotoLocationManager.ACCURACY_THRESHOLD))
                {
                    estimatedAccuracy = BrirotoLocationManager.ACCURACY_THRESHOLD;
                }
            }
        }

        if (estimatedAccuracy <= BrirotoLocationManager.ACCURACY_THRESHOLD)
        {
            // Assume the worst - that they wanted GPS accuracy.
            maxAccuracy = BrirotoLocationManager.DEFAULT_MAX_ACCURACY;
        }
        else
        {
            // Be a bit more generous in a robust world.
            maxAccuracy = BrirotoLocationManager.ACCURACY_MULTIPLIER * estimatedAccuracy;
        }
    }

    /**
     * Applies the first stage of filtering - rejects a first location that is
     * too old and locations that look like outliers or imply excessive speed.
     * An accepted location gets the current time, and its speed is set to NaN
     * if it's invalid.
     *
     * @param       location The location we want to filter.
     *
     * @return      True if the location is OK to be used; false otherwise.
     */
    private boolean passesFilter(LocationUpdate location)
    {
        boolean isGoodLocation = false;

        long nowTime = clock.getTime();
        if (firstFixSeen)
        {
            // Assess existing location.  This assumes the worldview that whatever
            // arrives first usually gets to stick around.  If the vertical error and
            // distance between two are greater than the accuracy we've allowed, we're
            // probably dealing with an outlier.

            if (null != lastLocation)
            {
                // Get integer values.
                double newAccuracy = (int)location.getVerticalError();
                int oldAccuracy = (int)lastLocation.getVerticalError();

                // Check distance to cached location.
                double distance = location.distanceTo(lastLocation);

                // Is this a bad one?
                boolean probablyAnOutlier = (distance < (oldAccuracy + newAccuracy));
                if ((newAccuracy > maxAccuracy) && probablyAnOutlier)
                {
                    // Yep...
                    Logger.log(3, "[LocationManager] Bad location (hacc)");
                    return isGoodLocation;
                }

                // Make sure not too fast.
                double impliedSpeed = 1000.0 * distance / (nowTime - lastLocation.getTime());
                if (impliedSpeed > 357.6319885253906)
                {
                    Logger.log(3, "[LocationManager] Bad location (cspeed)");
                    return isGoodLocation;
                }
            }
        }
        else
        {
            // Set initial state.
            firstFixSeen = true;

            // Check first location for age.  If too old, don't allow.
            long fixTime = location.getTime();
            if ((nowTime - fixTime) > MAX_LOCATION_AGE_MS)
            {
                Logger.log(3, "[LocationManager] Old location");
                return isGoodLocation;
            }
        }

        // Adjust time.
        location.setTime(nowTime);

        // Check for speed.
        float speed = location.getSpeed();
        if ((speed < 0.0f) || (speed > 357.632f))
        {
            // Bogus.  Clear.
            location.setSpeed(Float.NaN);
            Logger.log(3, "[LocationManager] Invalid speed");
        }

        return true;
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    // INTERFACE IMPLEMENTATION - GObservable
    ////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean addListener(EventListener listener)
    {
        return listeners.addListener(listener);
    }

    @Override
    public boolean removeListener(EventListener listener)
    {
        return listeners.removeListener(listener);
    }

    @Override
    public boolean removeAllListeners()
    {
        return listeners.removeAllListeners();
    }

    @Override
    public GArray<EventListener> getListeners()
    {
        return listeners.getListeners();
    }

    @Override
    public void onEvent(BrirotoClient source, int eventType, int changeType, Object data)
    {
        listeners.eventsOccurred(PhoneUtil.wrap(this), source, eventType, changeType, data);
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    // INTERFACE IMPLEMENTATION - GObservable properties
    ////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean containsKey(long key)
    {
        return listeners.hasProperty(key);
    }

    @Override
    public void setValue(long key, Object value)
    {
        listeners.setProperty(key, value);
    }

    @Override
    public Object getValue(long key)
    {
        return listeners.getProperty(key);
    }

    @Override
    public void removeValue(long key)
    {
        listeners.removeProperty(key);
    }

    @Override
    public Enumeration<Long> getKeys()
    {
        return listeners.propertyKeys();
    }

    @Override
    public void attach(GObservable source)
    {
        listeners.copyPropertiesFrom(source);
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    // DATA MEMBERS
    ////////////////////////////////////////////////////////////////////////////////////////

    private TrackingController provider;

    private LocationFix lastLocation;
    private TimeSource clock;
    private Session session;
    private Listener settings;

    private int activeCount = 0;
    private boolean filterEnabled = true;
    private boolean firstFixSeen = false;

    private SessionRefreshListener sessionListener;

    private double maxAccuracy;
    private boolean running = false;

    private PlaceCollection sink;
    private int permissionState = 1;

    // List of profiles, indexed by profile index.
    private VectorArray<ShareOptions> profiles;
    // Index of currently active profile.
    private int profileIndex;
    // Currently active profile.
    private ShareOptions profile;

    private EventSink listeners;


    ////////////////////////////////////////////////////////////////////////////////////////
    // CONSTRUCTION
    ////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Constructs this object in an uninitialized state.
     */
    public BrirotoLocationManager()
    {
        // Create listener list.
        listeners = new EventSink(PhoneUtil.createString("LocationManager"));

        // Make sure we're in a blank state.
        resetProfiles();
        resetAccuracy();
    }

}
