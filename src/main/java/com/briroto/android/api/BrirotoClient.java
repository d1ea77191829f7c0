package com.briroto.android.api;

import com.briroto.android.core.GArray;
import com.briroto.android.core.TaskScheduler;
import com.briroto.android.core.ValueMap;
import com.briroto.android.hal.RequestSender;

/**
 * Represents a Briroto session.
 */
public interface BrirotoClient extends GObservable {
    /**
     * Sets the configuration of this session.
     *
     * @param config configuration values
     */
    void setConfig(ValueMap config);

    /**
     * Sets the scheduler used by this session.
     *
     * @param scheduler the scheduler to use
     */
    void setScheduler(TaskScheduler scheduler);

    /**
     * Sets the user id of this session.
     *
     * @param uid user identifier
     */
    void setUserId(String uid);

    /**
     * Sets whether history should be restored.
     *
     * @param enabled true to restore history
     */
    void setRestoreHistory(boolean enabled);

    /**
     * Sets the timeout value.
     *
     * @param ticks the timeout value
     */
    void setTimeout(int ticks);

    /**
     * Starts the Briroto session.
     */
    void start();

    /**
     * Stops the Briroto session.
     */
    void stop();

    /**
     * Flushes the session data.
     */
    void flush();

    /**
     * Finds an observable.
     * @param id identifier to look for
     * @param type type to look for
     * @return the observable if found, null otherwise
     */
    GObservable find(String id, int type);

    /**
     * Finds an observable.
     * @param id identifier to look for
     * @param type type to look for
     * @param parent invite related to the lookup
     * @return the observable if found, null otherwise
     */
    GObservable find(String id, int type, Invite parent);

    /**
     * Finds all observables that the given listener is attached to.
     *
     * @param match the listener to look for
     * @return array of observables
     */
    GArray<GObservable> findListeners(EventListener match);

    /**
     * Enables or disables auto-refresh.
     *
     * @param autoRefresh true to enable auto-refresh
     */
    void setAutoRefresh(boolean autoRefresh);

    /**
     * Sets limits.
     *
     * @param events number of events
     * @param time time value
     */
    void setLimits(int events, int time);

    /**
     * Determines if this session is connected.
     *
     * @return true if connected, false otherwise
     */
    boolean isConnected();

    /**
     * Determines if this session is initialized.
     *
     * @return true if initialized and false if not initialized
     */
    boolean isInitialized();

    /**
     * Gets the maximum number of tickets.
     *
     * @return the maximum number of tickets
     */
    int getMaxTickets();

    /**
     * Counts the tickets in the current session.
     *
     * @param active if true counts active tickets, otherwise inactive ones
     * @return the number of tickets
     */
    int countTickets(boolean active);

    /**
     * Sets whether the session is paused.
     *
     * @param mode  true for paused state and false for resumed state
     */
    void setPaused(boolean mode);

    /**
     * Sets whether or not test mode should be enabled.
     *
     * @param mode will enable/disable test mode
     */
    void setTestMode(boolean mode);

    /**
     * Indicates whether test mode is turned on.
     *
     * @return true if test mode is enabled, false otherwise
     */
    boolean isTestMode();

    /**
     * Gets the connection state of the client.
     *
     * @return the current session state
     */
    int getConnectionState();

    /**
     * Returns the API version.
     *
     * @return the version string
     */
    String getApiVersion();

    /**
     * Returns the session's language.

     * @return the language code
     */
    String getLanguage();

    /**
     * Returns the current time.
     *
     * @return the current time
     */
    long getTime();

    /**
     * Returns the current sequence.
     *
     * @return the current sequence
     */
    int getSequence();

    /**
     * Determines if this session has been started.
     *
     * @return true if started false otherwise
     */
    boolean isStarted();

    /**
     * Determines if this session is active.
     *
     * @return true if active, false otherwise
     */
    boolean isActive();

    /**
     * Determines if history has been restored for this session.
     * @return true if restored, false otherwise.
     */
    boolean isHistoryRestored();

    /**
     * Indicates if this client is sharing.
     *
     * @return  true if sharing, false if not sharing
     */
    boolean isSharing();

    /**
     * Gets the status of sending and receiving.
     *
     * @return  current status
     */
    ActiveStatus getStatus();

    /**
     * Gets the sharing operation of this client.
     *
     * @return current sharing operation
     */
    Sharing getSharing();

    /**
     * Gets the user settings.
     *
     * @return user settings
     */
    UserSettings getSettings();

    /**
     * Gets the session settings.
     *
     * @return session settings
     */
    SessionSettings getSessionSettings();

    /**
     * Gets the request sender of this session.
     *
     * @return request sender
     */
    RequestSender getRequestSender();

    /**
     * Current scheduler associated with this session.
     *
     * @return current scheduler
     */
    TaskScheduler getScheduler();

    /**
     * The ticket store of this session.
     *
     * @return the ticket store
     */
    TicketStore getTicketStore();

    /**
     * Listener of this session.
     *
     * @return the listener
     */
    Listener getListener();

    /**
     * The list of members.
     *
     * @return the list of members
     */
    MemberList getMembers();

    /**
     * The list of groups.
     *
     * @return the list of groups
     */
    GroupList getGroups();

    /**
     * Creates a new ticket.
     *
     * @param info source of the ticket
     * @return the ticket created in the session
     */
    Ticket createTicket(PlaceholderSource info);

    /**
     * Attaches an invite to a ticket.
     *
     * @param ticket the ticket
     * @param invite the invite to attach
     */
    void attachInvite(Ticket ticket, Invite invite);

    /**
     * Removes a ticket.
     *
     * @param ticket the ticket to be removed
     * @return whether the remove operation succeeded
     */
    boolean removeTicket(Ticket ticket);

    /**
     * Sets the state of the client.
     *
     * @param state the new state
     */
    void setState(int state);

    /**
     * Updates an entry.
     *
     * @param addr the address of the entry
     * @param signature the entry signature
     * @param userId the invite to use for the update
     * @return true if the entry was found, false otherwise
     */
    boolean updateEntry(String addr, int signature, Invite userId);
}
