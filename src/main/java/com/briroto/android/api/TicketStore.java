package com.briroto.android.api;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;

public interface TicketStore extends GCommon {
    /**
     * Returns whether the ticket store has been synced.
     *
     * @return true if the ticket store is synchronized
     */
    boolean isSynced();

    /**
     * Returns an array containing all tickets.
     *
     * @return the list containing all tickets.
     */
    GArray<Ticket> getTickets();

    /**
     * Returns whether there are pending tickets.
     */
    boolean hasPendingTickets();

    /**
     * Returns the ticket with the given id.
     */
    Ticket getTicketById(String id);

    /**
     * No description is given in this interface.
     */
    long getLastViewTime();


    /**
     * Looks a ticket up by name rather than by id.
     */
    Ticket findTicket(String name);


    /**
     * Separate from isSynced; being loaded and being synchronized are reported on their own.
     */
    boolean isLoaded();

    /**
     * Refreshes the ticket information.
     */

    void refresh();
}
