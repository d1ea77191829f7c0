/*
 * Comparable GLatLng with a radius, an id and a second size; built by ObjectFactory.newPlace.
 */
package com.briroto.android.core;

public interface Place extends GComparable, GLatLng
{
    public double getRadius();
    
    public String getId();

    public double getSecondSize();
}
