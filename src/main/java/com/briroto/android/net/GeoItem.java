package com.briroto.android.net;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.Place;
import com.briroto.android.hal.PhoneUtil;

/**
 * A geofence point and the delivery scores ThrottledQueue keeps for it.
 */
class GeoItem implements Place
{
    /**
     * @param lat      latitude in degrees
     * @param lng      longitude in degrees
     * @param radius   radius of the fence
     * @param second   the second size value, returned by getSecondSize()
     * @param id       identifier of the place (a ticket id for arrival fences)
     */
    public GeoItem(double lat, double lng, double radius, double second, String id)
    {
        m_lat = lat;
        m_lng = lng;
        m_radius = radius;
        m_second = second;
        m_id = id;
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
    public double getRadius()
    {
        return m_radius;
    }

    @Override
    public double getSecondSize()
    {
        return m_second;
    }

    @Override
    public String getId()
    {
        return m_id;
    }

    /**
     * Same id and coordinates.
     */
    @Override
    public boolean isEqual(GCommon other)
    {
        if (!(other instanceof Place))
        {
            return false;
        }
        Place place = (Place)other;
        return PhoneUtil.safeEquals(m_id, place.getId())
            && (Double.compare(m_lat, place.getLatitude()) == 0)
            && (Double.compare(m_lng, place.getLongitude()) == 0);
    }

    //  Delivery scores, kept by ThrottledQueue.

    /** Current distance plus vertical error. */
    float minAccuracy = Float.MAX_VALUE;
    /** Closest approach seen so far. */
    float minDistance = Float.MAX_VALUE;
    /** Earliest time the item may be delivered. */
    long bestTime = 0L;
    /** Set once the item qualified for delivery. */
    boolean queued = false;
    /** Set once the item was delivered. */
    boolean sent = false;
    /** First time the item entered each of the eight accuracy buckets, 0 when outside. */
    long[] slots = new long[8];

    private final double m_lat;
    private final double m_lng;
    private final double m_radius;
    private final double m_second;
    private final String m_id;
}
