/*
 * Read-only view of one ticket's data (title, start time, all-day flag, location, organizer and
 * attendees), with toTicket giving a Ticket form.
 */
package com.briroto.android.net;

import com.briroto.android.api.Invite;
import com.briroto.android.api.Ticket;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;

/**
 * Class for holding ticket data.
 */
public interface TicketInfo extends GCommon
{
    Ticket toTicket();

    boolean isAllDay();

    Invite getOrganizer();

    GArray<Invite> getAttendees();

    String getLocation();

    long getStartTime();

    String getTitle();
}
