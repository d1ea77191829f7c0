package com.briroto.android.net;

///
/// Sorting by state first, sharing second, expiry time third
///
class ActiveFirstComparator implements TicketComparator
{
    @Override
    public int compare(com.briroto.android.api.Ticket o1, com.briroto.android.api.Ticket o2)
    {
        return compareTickets(o1, o2);
    }

    /**
     * Order: tickets with state bit 0x02 or 0x10 first, then sharing ones among them, then later
     * expiry first.
     */
    public int compareTickets(com.briroto.android.api.Ticket ticket1, com.briroto.android.api.Ticket ticket2)
    {
        // Starts at 1, so the fallthrough means the first ticket expires sooner.
        int result = 1;

        // Tickets in state 0x02 or 0x10 come first
        int preferred1 = ((ticket1.getState() & 0x12) != 0) ? 1 : 0;
        int preferred2 = ((ticket2.getState() & 0x12) != 0) ? 1 : 0;
        if (preferred1 != preferred2)
        {
            return (preferred1 != 0) ? (-1) : 1;
        }

        // Among those, sharing tickets come first
        if (preferred1 != 0)
        {
            boolean sharing1 = ticket1.isActive();
            boolean sharing2 = ticket2.isActive();
            if (sharing1 != sharing2)
            {
                return sharing1 ? (-1) : 1;
            }
        }

        // Later expiry time first
        long expireTime1 = ticket1.getExpireTime();
        long expireTime2 = ticket2.getExpireTime();
        if (expireTime1 > expireTime2)
        {
            result = -1;
        }
        else if (expireTime1 >= expireTime2)
        {
            result = 0;
        }
        return result;
    }
}
