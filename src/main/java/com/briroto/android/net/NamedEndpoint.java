/*
 * Pairs a name with an ImageRequest built from an image URL. Two endpoints are equal when their
 * names match and their image URLs match, with nulls treated as equal to each other.
 */
package com.briroto.android.net;

import com.briroto.android.api.ImageResource;
import com.briroto.android.api.NamedItem;
import com.briroto.android.core.GCommon;
import com.briroto.android.hal.PhoneUtil;

class NamedEndpoint implements NamedItem
{
    public NamedEndpoint(String name, String imageUrl)
    {
        _name = name;
        _endpoint = new ImageRequest(imageUrl, null);
    }

    @Override
    public String getName()
    {
        return _name;
    }

    @Override
    public ImageResource getImage()
    {
        return _endpoint;
    }

    @Override
    public boolean isEqual(GCommon object)
    {
        // The cast has no type check, so comparing with another GCommon type throws
        // ClassCastException, while null returns false.
        NamedEndpoint ep = (NamedEndpoint)object;
        if ((null == ep) || !PhoneUtil.safeEquals(_name, ep._name))
        {
            return false;
        }

        boolean match = false;
        if (null == _endpoint)
        {
            match = (null == ep._endpoint);
        }
        else if (null != ep._endpoint)
        {
            match = PhoneUtil.safeEquals(_endpoint.getUrl(), ep._endpoint.getUrl());
        }
        return match;
    }

    private String _name;
    private Destination _endpoint;
}
