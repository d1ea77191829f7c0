package com.briroto.android.core;

/**
 * <code>GComparable</code> is an SDK object that can be compared with another for equal content.
 */
public interface GComparable extends GCommon
{
    /**
     * Determines whether the other object holds the same content as this one.
     *
     * @param other  the object to compare with
     * @return  true if both hold the same content
     */
    public boolean isEqual(GCommon other);
}
