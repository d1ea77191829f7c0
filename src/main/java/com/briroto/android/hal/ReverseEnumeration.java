/*
 * Walks a ListIterator backwards as an Enumeration. It yields every element only if the iterator
 * starts after the last one, as LinkedCollection.reverseElements arranges; an iterator started at
 * index 0 yields nothing.
 */
package com.briroto.android.hal;

import java.util.Enumeration;
import java.util.ListIterator;

class ReverseEnumeration<T> implements Enumeration<T>
{
    private ListIterator<T> delegate;

    /**
     * Constructs an <code>ReverseEnumeration</code>.
     *
     * @param itr  an list iterator
     */
    public ReverseEnumeration(ListIterator<T> itr)
    {
        delegate = itr;
    }

    @Override
    public boolean hasMoreElements()
    {
        return delegate.hasPrevious();
    }

    @Override
    public T nextElement()
    {
        return delegate.previous();
    }
}
