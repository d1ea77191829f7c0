/*
 * Orders tickets with state 16 before all others, then by start time, newest first. For example,
 * state-16 tickets starting at 200 and 100 sort as 200 then 100, and a ticket in another state
 * starting at 300 follows both.
 */
package com.briroto.android.net;

import com.briroto.android.api.Ticket;

class TicketStartComparator implements TicketComparator2
    {
        @Override
        public int compare(Ticket ticket1, Ticket ticket2)
        {
            return compareTickets(ticket1, ticket2);
        }

        public int compareTickets(Ticket ticket1, Ticket ticket2)
        {
            // Active tickets go above inactive ones.
            boolean ticket1Active = (ticket1.getState() == 16);
            boolean ticket2Active = (ticket2.getState() == 16);
            if (ticket1Active != ticket2Active)
            {
                return (ticket1Active ? -1 : 1);
            }

            // Tickets are sorted by start time, newest first.
            long time1 = ticket1.getStartTime();
            long time2 = ticket2.getStartTime();
            // Compares instead of subtracting, so large time differences cannot overflow the int
            // result.
            return ((time1 > time2) ? -1 : ((time1 < time2) ? 1 : 0));
        }
    }
