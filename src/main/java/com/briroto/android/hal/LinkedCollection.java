/*
 * LinkedList that implements GList, adding a length, forward and reverse Enumerations and a copy.
 */
package com.briroto.android.hal;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;

import com.briroto.android.core.GList;

@SuppressWarnings("unchecked")
public class LinkedCollection<T> extends LinkedList<T>
    implements GList<T>
{
    private static final long serialVersionUID = (long)1;

    /**
     * clone returns copy(), a new LinkedCollection holding the same element references, instead of
     * using Object.clone.
     */
    @Override public Object clone()
    {
        return copy();
    }

    public LinkedCollection()
    {
        super();
    }

    public LinkedCollection(LinkedCollection<T> other)
    {
        super(other);
    }

    @Override
    public int length()
    {
        return size();
    }

    @Override
    public Enumeration<T> elements()
    {
        // Uses LinkedList's own iterator rather than the overridden one below, though an
        // Enumeration cannot remove elements anyway.
        return new ForwardEnumeration<T>(super.iterator());
    }
    
    @Override
    public Enumeration<T> reverseElements()
    {
        // Start after the last element so that previous() walks the whole list
        return new ReverseEnumeration<T>(super.listIterator(size()));
    }

    @Override public Iterator<T> iterator()
    {
        // Wrapping makes Iterator.remove a silent no-op, so a for-each loop cannot shrink the list
        // through it.
        return new ForwardIterator<T>(super.iterator());
    }

    @Override
    public GList<T> copy()
    {
        return new LinkedCollection<T>(this);
    }
}
