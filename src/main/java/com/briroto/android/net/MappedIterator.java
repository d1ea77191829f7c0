/*
 * Iterator that converts each element of a source iterator as next is called. The parent array is
 * held but not read here.
 */
package com.briroto.android.net;

import java.util.Iterator;

class MappedIterator<FROM,TO> implements Iterator<TO>
{
    public MappedIterator(MappedArray<FROM,TO> array, Iterator<FROM> iterator, Converter<FROM,TO> converter)
    {
        parent = array;
        _iterator = iterator;
        _converter = converter;
    }
    @Override
    public boolean hasNext()
    {
        return _iterator.hasNext();
    }

    @Override
    public TO next()
    {
        return _converter.convert(_iterator.next());
    }

    /**
     * Removal is ignored, so the source collection is never changed through this iterator.
     */
    @Override
    public void remove()
    {
    }

    final MappedArray<FROM,TO> parent;
    private Iterator<FROM> _iterator;
    private Converter<FROM,TO> _converter;
}
