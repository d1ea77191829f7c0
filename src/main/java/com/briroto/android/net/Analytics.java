package com.briroto.android.net;

import com.briroto.android.api.BrirotoClient;
import com.briroto.android.api.Ticket;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.ValueMap;

/**
 * Analytics API object.
 */
public interface Analytics extends GCommon
{
    /**
     * Tracks a ticket event.
     *
     * @param   ticket  Ticket to track.
     * @param   action  Action to track.
     * @param   value   Value to track.
     */
    void logTicketData(Ticket ticket, String action, ValueMap value);

    /**
     * Tracks a ticket event and route.
     *
     * @param   ticket  Ticket to track.
     * @param   action  Action to track.
     * @param   route   Route to track.
     * @param   value   Value to track.
     */
    void logEvent(Ticket ticket, String action, String route, String value);

    /**
     * Tracks a screen view.
     *
     * @param   name   Screen name.
     */
    void logMessage(String name);

    /**
     * Tracks an event.
     *
     * @param   action  Action to track.
     * @param   value   Value to track.
     */
    void report(String action, ValueMap value);

    /**
     * Sets the client to use for the analytics instance.
     *
     * @param   client  Client to use.
     */
    void start(BrirotoClient client);

    /**
     * Tracks an action.
     *
     * @param   action      Action to use.
     * @param   route       Route to use.
     * @param   value       Value to use.
     */
    void logEvent(String action, String route, String value);

    /**
     * Writes the instance's internal state.
     */
    void flush();

    /**
     * Sets whether the instance is active.
     *
     * @param   active      True to indicate that the instance is in active mode.
     */
    void setActive(boolean active);

    /**
     * Stops the instance.
     */
    void stop();
}
