package com.briroto.android.net;

import com.briroto.android.api.GPlace;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.ValueMap;
import com.briroto.android.hal.PhoneUtil;

/**
 * A named place given by latitude and longitude, stored in tickets as {"lat","lng","name"}.
 */
class PlaceImpl implements GPlace, EntityCallback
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

    /**
     * The kit keeps no street address for a place; the name is the only text.
     */
    @Override
    public String getAddress()
    {
        return null;
    }

    @Override
    public GPlace clone()
    {
        return new PlaceImpl(m_lat, m_lng, m_name);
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
    }

    private double m_lat;
    private double m_lng;
    private String m_name;
}
