/*
 * Unit of worker code: execute does the work, and onCancelled handles cancellation.
 */
package com.briroto.android.hal;

import com.briroto.android.core.GCommon;

/**
 * <code>Task</code> provides an object that represents an individual worker task.
 */
public interface Task extends GCommon
{
    public void execute();

    public void onCancelled();
}
