package com.briroto.android.hal;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.TaskScheduler;
import com.briroto.android.net.TicketInfo;

/**
 * Interface for a class that provides items for a time tracker.
 */
public interface ItemSource extends GCommon
{
    /**
     * Attaches the time tracker to this source.
     * @param source  Time source.
     * @param scheduler  Task scheduler for handling thread work.
     */
    public void attachTracker(TimeTracker source, TaskScheduler scheduler);

    /**
     * Refresh the items in this source.
     */
    public void refresh();

    /**
     * Stops this source.
     */
    public void stop();

    /**
     * Gets the list of items.
     * @return Items contained within this source.
     */
    public VectorArray<TicketInfo> getItems();
}
