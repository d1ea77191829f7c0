package com.briroto.android.core;

/**
 * <code>PositionListener</code> provides callbacks related to location position updates.
 */
public interface PositionListener extends GCommon
{
    /**
     * Signals that the location fix has been updated.
     *
     * @param fix  the new fix
     */
    public void onFixUpdated(LocationFix fix);

    /**
     * Signals that a place has been added or updated.
     *
     * @param place  the updated place
     */
    public void onPlaceUpdated(Place place);

    /**
     * Signals that a place has been removed.
     *
     * @param place  the removed place
     */
    public void onPlaceRemoved(Place place);

    /**
     * Signals that the location status has changed.
     *
     * @param status  the status
     */
    public void onStatusChanged(int status);
}
