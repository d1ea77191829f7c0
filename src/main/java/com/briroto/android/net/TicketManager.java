/*
 * Observable source of TicketInfo entries: attach binds a client, getEvents returns them, and
 * setActive and stop control its lifecycle.
 */
package com.briroto.android.net;

import com.briroto.android.api.BrirotoClient;
import com.briroto.android.api.GObservable;
import com.briroto.android.core.GArray;

/**
 * Ticket manager interface.
 */
public interface TicketManager extends GObservable
{
    void attach(BrirotoClient client);


    GArray<TicketInfo> getEvents();


    void refresh();


    void setActive(boolean active);

    /**
     * Stops the object.
     */
    void stop();
}
