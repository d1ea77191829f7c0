package com.briroto.android.net;

import com.briroto.android.core.GHandler;
import com.briroto.android.core.GValue;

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
     * Adds a handler to this session.
     *
     * @param   handler     Handler to add.
     */
    void addHandler(GHandler handler);

    /**
     * Removes the specified handler from the list of handlers.
     *
     * @param   handler     Handler to remove.
     */
    void removeHandler(GHandler handler);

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
    GValue getConfig();

    /**
     * Gets the current ticket store.
     *
     * @return  Ticket store object.
     */
    TicketStore2 getTicketStore();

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
     * Getter for the validator object.
     *
     * @return Validator Validator object, null if undefined.
     */
    Validator getValidator();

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
    TimeSource getTimeSource();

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
}
