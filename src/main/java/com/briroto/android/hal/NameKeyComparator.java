package com.briroto.android.hal;

import java.util.Comparator;

/**
 * Used to compare two name keys by their display names, using the sort keys as a tiebreaker.
 */
public class NameKeyComparator implements Comparator
{
    /**
     * Throws ClassCastException if either object is not a NameKey.
     */
    public int compare(Object key1, Object key2)
    {
        // Cast to name keys and call the actual compare method
        return compareKeys((NameKey)key1, (NameKey)key2);
    }

    public int compareKeys(NameKey key1, NameKey key2)
    {
        // Compare display names
        String normalized1 = PhoneUtil.normalize(key1.displayName);
        String normalized2 = PhoneUtil.normalize(key2.displayName);

        int c = normalized1.compareTo(normalized2);
        if (c == 0)
        {
            // Sort using sort key as a tiebreaker
            normalized1 = PhoneUtil.normalize(key1.sortKey);
            normalized2 = PhoneUtil.normalize(key2.sortKey);
            
            c = normalized1.compareTo(normalized2);
        }

        // Return
        return c;
    }
}
