/*
 * Adapts an Iterator to the Enumeration interface by forwarding each call;
 * LinkedCollection.elements uses it over LinkedList's own iterator.
 */
package com.briroto.android.hal;

import java.util.Enumeration;
import java.util.Iterator;

class ForwardEnumeration<T> implements Enumeration<T>
{
    private Iterator<T> delegate;
    
    public ForwardEnumeration(Iterator<T> itr)
    {
        delegate = itr;
    }

    @Override
    public boolean hasMoreElements()
    {
        return delegate.hasNext();
    }

    @Override
    public T nextElement()
    {
        return delegate.next();
    }
}
