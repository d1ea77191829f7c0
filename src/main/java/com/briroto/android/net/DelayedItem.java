/*
 * Dispatcher item that carries a delayed task. When the delay ends, run hands the item itself to
 * the tracker's addListener, which takes it off the delayed list and then queues or ends the task.
 */
package com.briroto.android.net;

/**
 * Hands a delayed task back to its tracker when run.
 */
class DelayedItem extends QueueItem
{
    public DelayedItem(TaskQueue outer, TicketTracker tracker, Task task)
    {
        super(outer);
        queue = outer;
        m_tracker = tracker;
        m_task = task;
    }

    @Override
    public Task getTask()
    {
        return m_task;
    }

    @Override
    public void run()
    {
        m_tracker.addListener(com.briroto.android.hal.PhoneUtil.cast(this));
    }

    private TicketTracker m_tracker;
    private Task m_task;
    final TaskQueue queue;
}
