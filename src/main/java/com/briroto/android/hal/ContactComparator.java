package com.briroto.android.hal;

import com.briroto.android.net.Contact;
import com.briroto.android.net.PersonRecord;

import java.util.Comparator;

/**
 * Orders contacts by normalized getUpdatedAt text, then puts PersonRecord before any other entry
 * type.
 */
class ContactComparator implements Comparator
{

    public int compare(Object entry1, Object entry2)
    {
        // Cast to contacts and call the actual compare method
        return compareEntries((Contact)entry1, (Contact)entry2);
    }

    public int compareEntries(Contact entry1, Contact entry2)
    {
        // Compare normalized strings first
        String updated1 = PhoneUtil.normalize(entry1.getUpdatedAt());
        String updated2 = PhoneUtil.normalize(entry2.getUpdatedAt());
        int c = updated1.compareTo(updated2);

        // Compare on type second
        if (c==0)
        {
            // PersonRecord ranks 0 and every other type ranks 2, so the difference is never more
            // than 2 and cannot overflow.
            c = typeRank(entry1.getClass()) - typeRank(entry2.getClass());
        }

        // Return
        return c;
    }

    int typeRank(Class<? extends Contact> type)
    {
        int value;

        // Just rank on person
        if (PersonRecord.class==type)
        {
            value = 0;
        }
        else
        {
            value = 2;
        }

        // Return
        return value;
    }

}
