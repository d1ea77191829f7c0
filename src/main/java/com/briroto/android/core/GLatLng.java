package com.briroto.android.core;

/**
 * <code>GLatLng</code> is a point given by latitude and longitude in degrees.
 */
public interface GLatLng extends GCommon
{
    public double getLatitude();

    public double getLongitude();

    /**
     * Determines whether the latitude and longitude hold a valid point.
     */
    public boolean hasLocation();

    /**
     * Returns the latitude in millionths of a degree.
     */
    public int getLatitudeE6();

    /**
     * Returns the longitude in millionths of a degree.
     */
    public int getLongitudeE6();
}
