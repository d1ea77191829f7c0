package com.briroto.android.hal;

/**
 * Simple data object to hold the values necessary to store and later sort contact values.
 */
public class NameKey
{
    public NameKey() 
    {
    }
    
    public NameKey(String name, String key) 
    {
        displayName = name;
        sortKey = key;
    }

    public String displayName;
    public String sortKey;
    
    /**
     * Shared instance; NameKeyComparator holds no state.
     */
    public static final NameKeyComparator COMPARATOR = new NameKeyComparator();
}
