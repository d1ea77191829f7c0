package com.briroto.android.net;

import com.briroto.android.api.GPlace;
import com.briroto.android.api.ImageResource;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GDrawable;
import com.briroto.android.core.ValueMap;
import com.briroto.android.hal.PhoneUtil;

/**
 * A named place given by latitude and longitude, with optional address, city, country and icon;
 * stored in tickets as {"lat","lng","name","addr","city","ctry"}.
 */
class PlaceImpl implements PrivatePlace
{
    /**
     * A place with no location yet; onError fills it from stored data.
     */
    public PlaceImpl()
    {
        m_lat = Double.NaN;
        m_lng = Double.NaN;
    }

    public PlaceImpl(double lat, double lng, String name)
    {
        m_lat = lat;
        m_lng = lng;
        m_name = name;
    }

    @Override
    public double getLatitude()
    {
        return m_lat;
    }

    @Override
    public double getLongitude()
    {
        return m_lng;
    }

    @Override
    public boolean hasLocation()
    {
        return LocationRecord.isValidLatLng(m_lat, m_lng);
    }

    @Override
    public int getLatitudeE6()
    {
        return (int)(m_lat * 1E6);
    }

    @Override
    public int getLongitudeE6()
    {
        return (int)(m_lng * 1E6);
    }

    @Override
    public String getName()
    {
        return m_name;
    }

    @Override
    public String getAddress()
    {
        return m_address;
    }

    @Override
    public void setName(String name)
    {
        m_name = name;
    }

    @Override
    public void setLocation(double lat, double lng)
    {
        m_lat = lat;
        m_lng = lng;
    }

    @Override
    public void setAddress(String address)
    {
        m_address = address;
    }

    @Override
    public void setCity(String city)
    {
        m_city = city;
    }

    @Override
    public void setCountry(String country)
    {
        m_country = country;
    }

    /**
     * The address followed by the city, for a second line of text.
     */
    @Override
    public String getAddressWithCity()
    {
        if (PhoneUtil.isEmpty(m_city))
        {
            return m_address;
        }
        return PhoneUtil.isEmpty(m_address) ? m_city : (m_address + ", " + m_city);
    }

    @Override
    public String getCity()
    {
        return m_city;
    }

    @Override
    public String getCountry()
    {
        return m_country;
    }

    /**
     * The place's icon as an image resource, null without one.
     */
    @Override
    public void setIcon(GDrawable drawable)
    {
        m_icon = (null == drawable) ? null : BrirotoFactory.createImage(drawable);
    }

    @Override
    public ImageResource getLocation()
    {
        return m_icon;
    }

    @Override
    public GPlace clone()
    {
        PlaceImpl copy = new PlaceImpl(m_lat, m_lng, m_name);
        copy.m_address = m_address;
        copy.m_city = m_city;
        copy.m_country = m_country;
        copy.m_icon = m_icon;
        return copy;
    }

    /**
     * Same coordinates and name.
     */
    @Override
    public boolean isEqual(GCommon other)
    {
        if (!(other instanceof GPlace))
        {
            return false;
        }
        GPlace place = (GPlace)other;
        return (Double.compare(m_lat, place.getLatitude()) == 0)
            && (Double.compare(m_lng, place.getLongitude()) == 0)
            && PhoneUtil.safeEquals(m_name, place.getName());
    }

    /**
     * Writes the place into the map.
     */
    @Override
    public void onResult(ValueMap values, int flags)
    {
        values.put(PhoneUtil.staticString("lat"), m_lat);
        values.put(PhoneUtil.staticString("lng"), m_lng);
        if (!PhoneUtil.isEmpty(m_name))
        {
            values.put(PhoneUtil.staticString("name"), m_name);
        }
        if (!PhoneUtil.isEmpty(m_address))
        {
            values.put(PhoneUtil.staticString("addr"), m_address);
        }
        if (!PhoneUtil.isEmpty(m_city))
        {
            values.put(PhoneUtil.staticString("city"), m_city);
        }
        if (!PhoneUtil.isEmpty(m_country))
        {
            values.put(PhoneUtil.staticString("ctry"), m_country);
        }
    }

    /**
     * Reads the place from the map.
     */
    @Override
    public void onError(ValueMap values)
    {
        m_lat = values.getDouble(PhoneUtil.staticString("lat"));
        m_lng = values.getDouble(PhoneUtil.staticString("lng"));
        m_name = values.getString(PhoneUtil.staticString("name"));
        m_address = values.getString(PhoneUtil.staticString("addr"));
        m_city = values.getString(PhoneUtil.staticString("city"));
        m_country = values.getString(PhoneUtil.staticString("ctry"));
    }

    private double m_lat;
    private double m_lng;
    private String m_name;
    private String m_address;
    private String m_city;
    private String m_country;
    private ImageResource m_icon;
}
