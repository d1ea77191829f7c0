package com.briroto.android.net;

import com.briroto.android.core.GCommon;

/**
 * Base for items posted to the dispatcher by TaskQueue.
 */
class QueueItem implements GCommon, Runnable
{
    QueueItem(TaskQueue outer)
    {
        queue = outer;
    }

    public Task getTask()
    {
        // The base item holds no task; subclasses return their own.
        return null;
    }

    @Override
    public void run()
    {
    }

    final TaskQueue queue;
}
