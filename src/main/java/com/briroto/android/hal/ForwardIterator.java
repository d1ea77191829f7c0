/*
 * Wraps the iterator that LinkedCollection.iterator returns: hasNext and next are forwarded, while
 * remove neither changes the list nor throws.
 */
package com.briroto.android.hal;

import java.util.Iterator;

class ForwardIterator<T> implements Iterator<T>
{
    private Iterator<T> delegate;
    
    public ForwardIterator(Iterator<T> itr)
    {
        delegate = itr;
    }

    @Override
    public boolean hasNext()
    {
        return delegate.hasNext();
    }

    @Override
    public T next()
    {
        return delegate.next();
    }

    @Override
    public void remove()
    {
        // Removal is ignored
    }
}
