/*
 * Read-only view of a GArray that passes each element through a Converter when it is read, without
 * copying. length follows the source. at, elements and iterator convert on every read, so repeated
 * reads call the converter again. clone converts every item once into a new VectorArray that no
 * longer follows the source.
 */
package com.briroto.android.net;

import com.briroto.android.core.GArray;
import com.briroto.android.hal.VectorArray;

import java.util.Enumeration;
import java.util.Iterator;

class MappedArray<FROM,TO> implements GArray<TO>
{
    public MappedArray(GArray<FROM> array, Converter<FROM,TO> converter)
    {
        _array = array;
        _converter = converter;
    }

    @Override
    public int length()
    {
        return _array.length();
    }

    @Override
    public TO at(int index)
    {
        return _converter.convert(_array.at(index));
    }

    @Override
    public Enumeration<TO> elements()
    {
        return new MappedEnumeration<FROM,TO>(this, _array.elements(), _converter);
    }

    @Override
    public GArray<TO> clone()
    {
        int size = _array.length();
        VectorArray<TO> vector = new VectorArray<TO>(size);
        for (int i = 0; i < size; ++i)
        {
            FROM item = _array.at(i);
            vector.addElement(_converter.convert(item));
        }
        return vector;
    }

    @Override
    public Iterator<TO> iterator()
    {
        return new MappedIterator<FROM,TO>(this, _array.iterator(), _converter);
    }

    private GArray<FROM> _array;
    private Converter<FROM,TO> _converter;
}
