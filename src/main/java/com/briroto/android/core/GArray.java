package com.briroto.android.core;

import java.util.Enumeration;

/**
 * <code>GArray</code> is an indexed, read-only view of SDK objects.
 */
public interface GArray<T> extends GCommon, Iterable<T>
{
    public int length();

    public T at(int index);

    public Enumeration<T> elements();

    /**
     * Returns a copy holding the same elements.
     */
    public GArray<T> clone();
}
