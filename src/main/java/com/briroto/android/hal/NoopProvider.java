/*
 * An ItemSource that does nothing: stop, setActive and refresh are empty, getItems always returns
 * null, and attachTracker only stores the tracker and scheduler in protected fields.
 */
package com.briroto.android.hal;

import android.content.Context;

import com.briroto.android.core.TaskScheduler;
import com.briroto.android.net.TicketInfo;

class NoopProvider implements ItemSource
{
    protected Context context;
    protected TimeTracker host;
    protected TaskScheduler callback;

    public NoopProvider(Context context)
    {
        this.context = context;
    }

    @Override
    public void stop()
    {
    }

    public void setActive(boolean active)
    {
    }

    @Override
    public void refresh()
    {
    }

    @Override
    public VectorArray<TicketInfo> getItems()
    {
        // Callers receive null, not an empty array, and must allow for it.
        return null;
    }

    @Override
    public void attachTracker(TimeTracker host, TaskScheduler callback)
    {
        this.host = host;
        this.callback = callback;
    }
}
