/*
 * Orders members for display: the self member first, then members with a current ticket before
 * those without, then tickets in state 16 before others, then larger start time first. compare
 * casts both arguments to Member, so the sorted list must hold only members.
 */
package com.briroto.android.net;

import com.briroto.android.api.Member;
import com.briroto.android.api.Ticket;

/**
 *
 *  @private
 */
class UserSortComparator implements UserComparator
{
    @Override
    public int compare(Object lhs, Object rhs)
    {
        return compareUsers((Member)lhs, (Member)rhs);
    }

    public int compareUsers(Member user0, Member user1)
    {
        // Starting at 1 places user0 after user1 whenever no rule decides otherwise, including
        // when user1 is the self member.
        int rv = 1;

        if (user0.isMe())
        {
            rv = -1;
        }
        else if (user1.isMe())
        {
            // done with defaults
        }
        else
        {
            Ticket ticket0 = user0.getCurrentTicket();
            Ticket ticket1 = user1.getCurrentTicket();

            // check for entries without tickets
            if (null == ticket0)
            {
                // Two members without tickets tie; if only user0 lacks one, rv stays 1 and it
                // sorts later.
                if (null == ticket1)
                {
                    rv = 0;
                }
            }
            else if (null == ticket1)
            {
                rv = -1;
            }
            else
            {
                boolean isOwner0 = (ticket0.getState() == 16);
                boolean isOwner1 = (ticket1.getState() == 16);

                // check to see if one is in state 16 and one isn't, or they're the same
                if (isOwner0 != isOwner1)
                {
                    rv = (isOwner0) ? -1 : rv;
                }
                else
                {
                    // a bigger start time comes first
                    long time0 = ticket0.getStartTime();
                    long time1 = ticket1.getStartTime();

                    // For example start times 500 against 300 give -1, equal times give 0, and 300
                    // against 500 keeps 1.
                    if (time0 > time1)
                    {
                        rv = -1;
                    }
                    else if (time0 >= time1)
                    {
                        rv = 0;
                    }
                }
            }
        }

        return rv;
    }
}
