/*
 * Read-only view of a location fix that extends GLatLng with a timestamp and optional accuracy,
 * bearing, speed and altitude, each guarded by its own has... check; ObjectFactory.newLocationFix
 * builds one as a LocationRecord.
 */
package com.briroto.android.core;

/**
 * <code>LocationFix</code> represents a location, with optional attributes including
 * speed and bearing.
 */
public interface LocationFix extends GLatLng
{
    /**
     * Determines if the LocationFix is valid.
     */
    public boolean isValid();

    /**
     * Determines if the LocationFix latitude / longitude values are set.
     */
    public boolean hasLatLng();

    /**
     * Determines if the LocationFix has an accuracy value.
     */
    public boolean hasAccuracy();

    /**
     * Determines if the LocationFix has a bearing value, i.e. heading.
     */
    public boolean hasBearing();

    /**
     * Determines if the LocationFix has an altitude value.
     */
    public boolean hasAltitude();

    /**
     * Determines if the LocationFix has a speed value.
     */
    public boolean hasSpeed();

    /**
     * Determines if the LocationFix is moving.
     */
    public boolean isMoving();

    /**
     * Returns the timestamp of the LocationFix.
     */
    public long getTime();

    /**
     * Returns the accuracy of the LocationFix.
     */
    public int getAccuracy();

    /**
     * The three error getters have no matching has... check here, so callers cannot learn from
     * this interface whether their values were set.
     */
    public float getHeadingError();

    public float getVerticalError();

    /**
     * getAltitudeError pairs with the altitudeError argument of ObjectFactory.newLocationFix; that
     * factory takes no heading or vertical error.
     */
    public float getAltitudeError();

    /**
     * Returns the bearing of the LocationFix.
     */
    public float getBearing();

    /**
     * Returns the speed of the LocationFix.
     */
    public float getSpeed();

    /**
     * Creates a snapshot of the LocationFix.
     */
    public LocationFix toSnapshot();

    /**
     * Calculates the distance between this LocationFix and another location.
     * @param other  the other location to calculate the distance from
     * @return  the distance to the other location
     */
    public double distanceTo(GLatLng other);
}
