/*
 * Lifecycle of a background worker, with start, cancel and join, that exposes the TaskScheduler it
 * runs through getRunnable.
 */
package com.briroto.android.hal;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.TaskScheduler;

/**
 * <code>BackgroundTask</code> provides a background task.
 */
public interface BackgroundTask extends GCommon
{
    public void join();

    public void start();

    public void cancel();

    public TaskScheduler getRunnable();
}
