/*
 * Enumeration that passes each element of a source enumeration through a converter as it is
 * fetched. The parent array is held but not read here.
 */
package com.briroto.android.net;

import java.util.Enumeration;

class MappedEnumeration<FROM,TO> implements Enumeration<TO>
{
    public MappedEnumeration(MappedArray<FROM,TO> array, Enumeration<FROM> enumeration, Converter<FROM,TO> converter)
    {
        parent = array;
        _enumeration = enumeration;
        _converter = converter;
    }
    @Override
    public boolean hasMoreElements()
    {
        return _enumeration.hasMoreElements();
    }

    @Override
    public TO nextElement()
    {
        return _converter.convert(_enumeration.nextElement());
    }

    final MappedArray<FROM,TO> parent;
    private Enumeration<FROM> _enumeration;
    private Converter<FROM,TO> _converter;
}
