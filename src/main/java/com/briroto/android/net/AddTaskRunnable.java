/*
 * Queues a task on its tracker when run; TaskQueue.addTicketFlagged posts one to the dispatcher so
 * addTicket runs there rather than on the caller's thread.
 */
package com.briroto.android.net;

/**
 * Adds a task to its tracker when run.
 */
class AddTaskRunnable implements Runnable
{
    public AddTaskRunnable(TaskQueue owner, TicketTracker tracker, Task task)
    {
        queue = owner;
        m_tracker = tracker;
        m_task = task;
    }

    @Override
    public void run()
    {
        m_tracker.addTicket(m_task);
    }

    private TicketTracker m_tracker;
    private Task m_task;
    final TaskQueue queue;
}
