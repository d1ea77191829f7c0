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

    public int compare(Object c1, Object c2)
    {
        // Cast to contacts and call the actual compare method
        return compareEntries((Contact)c1, (Contact)c2);
    }

    public int compareEntries(Contact c1, Contact c2)
    {
        // Compare normalized strings first
        String str1 = PhoneUtil.normalize(c1.getUpdatedAt());
        String str2 = PhoneUtil.normalize(c2.getUpdatedAt());
        int c = str1.compareTo(str2);

        // Compare on type second
        if (c==0)
        {
            // PersonRecord ranks 0 and every other type ranks 2, so the difference is never more
            // than 2 and cannot overflow.
            c = typeRank(c1.getClass()) - typeRank(c2.getClass());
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
