package com.briroto.android.hal;

import com.briroto.android.core.GCommon;

/**
 * Time series interface.
 */
public interface TimeTracker extends GCommon
{
    /**
     * Add an item source as a listener to this time tracker.
     * @param listener Item source that wants to listen to this time series.
     */
    public void addListener(ItemSource listener);

    /**
     * Gets the start time.
     */
    public long getStartTime();

    /**
     * Gets the end time.
     */
    public long getEndTime();
}
