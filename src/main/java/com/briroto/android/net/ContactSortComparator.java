package com.briroto.android.net;

import com.briroto.android.hal.PhoneUtil;

/**
 * In sort mode 2, groups are ordered by update time. In mode 1 the order is color, then
 * created-at, then owner id; any other mode puts created-at first and color second.
 */
public class ContactSortComparator implements ContactComparator
{
    //  ContactComparator Methods
    /**
     * Compare this object to another object according to the provided sort mode.
     *
     * @param  lhs  First object to compare.
     * @param  rhs  Second object to compare.
     *
     * @return  Zero if both objects equal, negative number if this object is less than the other, positive if greater.
     */
    @Override
    public int compare(Object lhs, Object rhs)
    {
        return compareContacts((Contact) lhs, (Contact) rhs);
    }
    
    //  Internal API
    public ContactSortComparator(int sortMode)
    {
        m_sortMode = sortMode;
    }

    public int compareContacts(Contact lhs, Contact rhs)
    {
        // Local variables
        int result = 0;
        String L = null;
        String R = null;

        // Check the sort mode
        if (m_sortMode == 2)
        {
            result = PhoneUtil.comparableOf(lhs.getUpdatedAt()).compareTo(PhoneUtil.comparableOf(rhs.getUpdatedAt()));
        }
        else
        {
            // Grab data to sort
            L = (m_sortMode == 1 ? lhs.getColor() : lhs.getCreatedAt());
            // Each side falls back separately, so one side's color may end up compared with the
            // other side's created-at value.
            if (L == null)
            {
                L = (m_sortMode == 1 ? lhs.getCreatedAt() : lhs.getColor());
                if (L == null)
                {
                    L = lhs.getOwnerId();
                }
            }
            R = (m_sortMode == 1 ? rhs.getColor() : rhs.getCreatedAt());
            if (R == null)
            {
                R = (m_sortMode == 1 ? rhs.getCreatedAt() : rhs.getColor());
                if (R == null)
                {
                    R = rhs.getOwnerId();
                }
            }

            // Make sure we have data (and that it's not equal)
            if ((L != null) && (R != null))
            {
                // We have a sort name so do the sort
                result = L.compareTo(R);
            }
            else if (L != null)
            {
                // Left comes before empty display names
                result = -1;
            }
            else if (R != null)
            {
                // Right comes before empty display names
                result = 1;
            }
        }

        return result;
    }

    private int m_sortMode;
}
