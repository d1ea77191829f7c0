package com.briroto.android.net;

import com.briroto.android.api.Ticket;
import com.briroto.android.core.LocationFix;
import com.briroto.android.core.ValueMap;

/**
 * Session interface.
 */
public interface Session extends AppContext
{
    /**
     * Sets the session id.
     *
     * @param   sessionId   New id for the session.
     */
    void setSessionId(String sessionId);

    /**
     * Hands a new location sample to this session.
     *
     * @param   location    Sample to add.
     */
    void addHandler(LocationFix location);

    /**
     * Tells this session that location updates stopped.
     *
     * @param   location    Last sample, may be null.
     */
    void removeHandler(LocationFix location);

    /**
     * Gets the current session id.
     *
     * @return Session id.
     */
    String getSessionId();

    /**
     * Retrieves the current configuration state data.
     *
     * @return  State dictionary.
     */
    ValueMap getConfig();

    /**
     * Gets the server post queue.
     *
     * @return  Server post object.
     */
    ServerRequestQueue getServerPost();

    /**
     * Gets the current ticket tracker.
     *
     * @return TicketTracker Current ticket tracker, null if not present.
     */
    TicketTracker getTicketTracker();

    /**
     * Getter for the message router object.
     *
     * @return MessageRouter Message router, null if undefined.
     */
    MessageRouter getMessageRouter();

    /**
     * Getter for the image cache, which validates urls.
     *
     * @return ValidatorManager Image cache, null if undefined.
     */
    ValidatorManager getCache();

    /**
     * Getter for the share task.
     *
     * @return ShareTask Share task, null if undefined.
     */
    ShareTask getShareTask();

    /**
     * Getter for the time source object.
     *
     * @return TimeSource Object used for time calculations.
     */
    TimeSource getClock();

    /**
     * Getter for the place search object.
     *
     * @return PlaceSearch  Place search object, null if undefined.
     */
    PlaceSearch getPlaceSearch();

    /**
     * Getter for the group listener.
     *
     * @return  GroupListener   Group listener defined for session.
     */
    GroupListener getGroupListener();

    /**
     * Determines if the session is ready.
     *
     * @return  True if the session is ready, false otherwise.
     */
    boolean isReady();

    /**
     * Determines if the session is running.
     *
     * @return boolean true if running, false otherwise.
     */
    boolean isRunning();

    /**
     * Notifies session that device has been resumed after a pause.
     */
    void onResume();

    /**
     * Notifies the session of low memory.
     */
    void onLowMemory();

    //  Covariant forms of the client getters, giving the session's own component types.

    SettingsStore getSettings();

    MessageStore getMembers();

    GroupStore getGroups();

    AccountListener getStatus();

    LocationTask getListener();

    InviteListener getSharing();

    ShareListener getSessionSettings();

    TicketStore getTicketStore();

    /**
     * Counts a caller in (true) or out (false); the session is active while the count is above 0.
     *
     * @return  The new count, or -1 when not started.
     */
    int setActive(boolean active);

    void setMode(int mode);

    int getMode();

    boolean addTicket(Ticket ticket);

    String getAuthToken();

    void setTrackingEnabled(boolean enabled);

    boolean isTrackingEnabled();

    void dumpStackTraces();

    boolean isBackgroundEnabled();

    /**
     * The kit's server (host, or host:port).
     */
    String getServerAddress();
}
