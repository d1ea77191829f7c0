/*
 * Vector that implements GArray, adding length, at, a typed clone and a public removeRange.
 */
package com.briroto.android.hal;

import com.briroto.android.core.GArray;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Vector;

@SuppressWarnings("unchecked")
public class VectorArray<T> extends Vector<T>
    implements GArray<T>
{
    private static final long serialVersionUID = (long)1;

    public VectorArray()
    {
        super();
    }

    public VectorArray(VectorArray<T> other)
    {
        super(other);
    }

    public VectorArray(int initialCapacity)
    {
        super(initialCapacity);
    }

    @Override
    public void sort(Comparator c)
    {
        // Collections.sort calls List.sort, which this overrides: sort through Vector's own.
        super.sort(c);
    }

    @Override
    public int length()
    {
        return size();
    }

    @Override
    public T at(int index)
    {
        // elementAt throws ArrayIndexOutOfBoundsException for any index outside 0 to size minus 1.
        return elementAt(index);
    }

    @Override public GArray<T> clone()
    {
        // The copy is a new VectorArray holding the same element references.
        return new VectorArray<T>(this);
    }

    @Override public void removeRange(int start, int end)
    {
        // Widens Vector's protected removeRange to public; start is inclusive and end exclusive,
        // so removeRange(1, 3) drops the elements at indexes 1 and 2.
        super.removeRange(start, end);
    }

    @Override public Iterator<T> iterator()
    {
        return new VectorIterator<T>(super.iterator());
    }
}
