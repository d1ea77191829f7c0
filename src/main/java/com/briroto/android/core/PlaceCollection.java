/*
 * Set of places that also takes location fixes and reports through PositionListener callbacks;
 * callers register listeners, add or remove places and feed fixes in through addFix.
 */
package com.briroto.android.core;

/**
 *
 * <code>PlaceCollection</code> holds places and notifies listeners about them.
 */
public interface PlaceCollection extends GCommon
{
    /**
     * Adds a <code>PositionListener</code> to the <code>PlaceCollection</code>.
     *
     * @param listener  the listener to add
     */
    public void addListener(PositionListener listener);

    /**
     * Adds a <code>Place</code> to the <code>PlaceCollection</code>.
     *
     * @param place  the place to add
     */
    public void addPlace(Place place);

    /**
     * Bulk form of addPlace taking a GArray, the same type getPlaces returns, so one collection's
     * places can be passed straight to another.
     */
    public void addAllPlaces(GArray<Place> places);

    /**
     * Removes a <code>Place</code> from the <code>PlaceCollection</code>.
     * @param place  the place to remove
     */
    public void removePlace(Place place);

    /**
     * Returns the <code>Place</code> objects in this <code>PlaceCollection</code>.
     * @return  all tracked places
     */
    public GArray<Place> getPlaces();

    /**
     * Instructs the <code>PlaceCollection</code> about current fix data.
     *
     * @param fix  the latest fix
     */
    public void addFix(LocationFix fix);
}
