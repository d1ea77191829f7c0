/*
 * Read-only options produced by ObjectFactory.newTimeSpec; getPriority returns an int although
 * newTimeSpec accepts priority as a double.
 */
package com.briroto.android.core;

/**
 * <code>ShareOptions</code> holds the options created by {@link ObjectFactory#newTimeSpec}.
 */
public interface ShareOptions extends GComparable
{
    public int getDuration();

    public int getInterval();

    public int getPriority();

    public double getLatitude();

    public double getLongitude();

    public boolean isEnabled();

    public int getMode();

    public int getSource();
}
