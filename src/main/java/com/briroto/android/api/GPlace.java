package com.briroto.android.api;

import com.briroto.android.core.GComparable;
import com.briroto.android.core.GLatLng;

/**
 * Representation of a place/location on the map.
 */
public interface GPlace extends GComparable, GLatLng {
    /**
     * Returns the associated address.
     *
     * @return string containing the address
     */
    String getAddress();

    /**
     * Returns the name of the place.
     *
     * @return name of the place
     */
    String getName();

    /**
     * Returns a copy of this place.
     *
     * @return place instance containing the same data
     */
    GPlace clone();
}
