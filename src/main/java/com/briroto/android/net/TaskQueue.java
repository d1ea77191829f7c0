/*
 * Thread pool that runs Task objects from a FIFO queue. hasCapability starts WorkerLoop threads.
 * Each thread blocks in getCurrentTicket until addTicket signals the wake lock, then moves the
 * oldest pending task into the running list, and the worker calls removeTicket after complete().
 * Delayed tasks wait in m_delayed as DelayedItems posted to the dispatcher and come back through
 * addListener. setPaused sets the abort flag that hasPendingWork reports, aborts or ends every
 * queued task and wakes the workers so their loops exit. The pending and running lists are only
 * touched while m_lock is held.
 */
package com.briroto.android.net;

import com.briroto.android.hal.DeviceUtil;
import com.briroto.android.core.GCommon;

import java.util.Enumeration;

/**
 * Queue of tasks processed by worker threads.
 */
class TaskQueue implements TicketTracker
{
    public TaskQueue(com.briroto.android.core.TaskScheduler dispatcher)
    {
        m_aborting = false;
        m_wakeLock = com.briroto.android.hal.PlatformFactory.createSemaphore();
        m_threads = new com.briroto.android.hal.VectorArray<Thread>();
        m_lock = com.briroto.android.hal.PlatformFactory.createLock();
        m_pending = new com.briroto.android.hal.VectorArray<Task>();
        m_running = new com.briroto.android.hal.VectorArray<Task>();
        m_dispatcher = dispatcher;
        // Only platform id 1 starts inactive. On any other platform m_active stays true, because
        // setActive ignores those platforms.
        m_active = (DeviceUtil.getPlatformId() != 1);
        m_delayed = new com.briroto.android.hal.VectorArray<QueueItem>();
    }

    @Override
    public boolean hasCapability(int capability)
    {
        boolean result = false;

        // Only start if no worker threads exist yet.
        if(m_threads.isEmpty())
        {
            // Reset abort flag.
            m_aborting = false;

            Thread thread;
            // Example: hasCapability(3) on an idle queue clears the abort flag, starts three
            // low-priority workers and returns true. A second call returns false until setPaused
            // has emptied the thread list.
            for(int i = 0; i < capability; i++)
            {
                // Make a worker loop and wrap in a thread.
                thread = com.briroto.android.hal.PlatformFactory.newLowPriorityThread(
                    new WorkerLoop(com.briroto.android.hal.PhoneUtil.cast(this), m_dispatcher));

                // Start thread and add to list.
                thread.start();
                m_threads.addElement(thread);
            }

            // Report success.
            result = true;
        }

        return result;
    }

    @Override
    public void setPaused(boolean waitUntilResumed)
    {
        // Set the abort flag.
        m_aborting = true;

        // Empty out the various lists.
        try
        {
            // Trigger abort for all pending and running tasks.
            m_lock.block();
            // Pending and running tasks are flagged as aborted, delayed ones get end() at once,
            // and all three lists are cleared while m_lock is held.
            for(Enumeration<Task> list = m_pending.elements(); list.hasMoreElements();)
            {
                list.nextElement().abort();
            }
            m_pending.removeAllElements();
            for(Enumeration<Task> list = m_running.elements(); list.hasMoreElements();)
            {
                list.nextElement().abort();
            }
            m_running.removeAllElements();
            for(Enumeration<QueueItem> list = m_delayed.elements(); list.hasMoreElements();)
            {
                list.nextElement().getTask().end();
            }
            m_delayed.removeAllElements();
            m_lock.release();
        }
        catch(Exception ex)
        {
            Logger.logThrowable(ex, true);
        }

        // Stop all threads by waking them up.
        int length = m_threads.size();
        // setTimeout receives the worker count, as addTicket passes 1 per task, so that every
        // worker blocked in getCurrentTicket can return, see the abort flag and leave its loop.
        if(length != 0)
        {
            // Wake up all sleeping threads.
            m_wakeLock.setTimeout(length);

            // Wait for threads to exit if told.
            if(waitUntilResumed != false)
            {
                Thread thread;
                for(Enumeration<Thread> list = m_threads.elements(); list.hasMoreElements();)
                {
                    try
                    {
                        thread = list.nextElement();
                        // join waits for each worker's loop to finish, so the caller blocks until
                        // every thread has exited.
                        thread.join();
                    }
                    catch(Exception ex)
                    {
                        Logger.logThrowable(ex, true);
                    }
                }
            }

            // Clear our threads vector.
            m_threads.removeAllElements();
        }
    }

    @Override
    public void setActive(boolean active)
    {
        // Suspending and resuming delayed work applies only on platform id 1, and only when the
        // state actually changes.
        if(DeviceUtil.getPlatformId() == 1)
        {
            boolean isDifferent = (active != m_active);
            if(isDifferent)
            {
                m_active = active;
                if(m_active)
                {
                    // On resume each delayed task is queued at once, without its remaining delay,
                    // unless it was aborted, in which case it is ended.
                    for(Enumeration<QueueItem> list = m_delayed.elements(); list.hasMoreElements();)
                    {
                        Task ticket = list.nextElement().getTask();
                        if(!ticket.isAborted())
                        {
                            addTicket(ticket);
                        }
                        else
                        {
                            ticket.end();
                        }
                    }
                    m_delayed.removeAllElements();
                }
                else
                {
                    // On suspend the dispatcher posts are cancelled, but the items stay in
                    // m_delayed for the next resume.
                    for(Enumeration<QueueItem> list = m_delayed.elements(); list.hasMoreElements();)
                    {
                        QueueItem item = list.nextElement();
                        m_dispatcher.cancel(item);
                    }
                }
            }
        }
    }

    @Override
    public boolean isRunning()
    {
        return (m_threads.size() > 0);
    }

    @Override
    public boolean hasPendingWork()
    {
        // Reports the abort flag; WorkerLoop keeps looping only while this is false.
        return m_aborting;
    }

    @Override
    public com.briroto.android.core.TaskScheduler getStatus()
    {
        return m_dispatcher;
    }

    @Override
    public void addTicket(Task ticket)
    {
        try
        {
            m_lock.block();
            // New tasks are appended at the end of the pending list.
            m_pending.addElement(ticket);
            m_lock.release();
            // Wake up one thread indicating that it should
            // continue execution.
            m_wakeLock.setTimeout(1);
        }
        catch(Exception ex)
        {
            Logger.logThrowable(ex, true);
        }
    }

    @Override
    public void addTicketFlagged(Task ticket, boolean delayed)
    {
        if(delayed)
        {
            // Posting an AddTaskRunnable moves the addTicket call onto the dispatcher.
            m_dispatcher.post(new AddTaskRunnable(this, com.briroto.android.hal.PhoneUtil.cast(this), ticket));
        }
        else
        {
            addTicket(ticket);
        }
    }

    @Override
    public boolean removeTicket(Task ticket)
    {
        // Remove ticket from the list of running tasks.
        try
        {
            m_lock.block();
            m_running.removeElement(ticket);
            m_lock.release();
        }
        catch(Exception ex)
        {
            Logger.logThrowable(ex, true);
        }

        // Always returns false, whether or not the task was in the running list.
        return false;
    }

    @Override
    public Task getCurrentTicket()
    {
        // Block until this worker is woken up.
        m_wakeLock.acquire();

        // Each addTicket signal lets one worker through. A woken worker can still get null when
        // setPaused woke it or the pending list was already empty.
        Task ticket = null;
        if(!hasPendingWork())
        {
            // Try and acquire lock on the list.
            try
            {
                m_lock.block();

                // Only continue if we have work.
                if(m_pending.size() != 0)
                {
                    // Grab the oldest pending item in the queue.
                    ticket = m_pending.elementAt(0);
                    // Taking index 0 makes the queue FIFO. The task then joins the running list
                    // and is attached to this queue and the dispatcher, which TaskRunner later
                    // undoes by attaching nulls.
                    m_pending.removeElementAt(0);
                    // Add item to the running list.
                    m_running.addElement(ticket);
                    // Attach ourselves to this ticket.
                    ticket.attach(com.briroto.android.hal.PhoneUtil.cast(this), m_dispatcher);
                }

                // Release lock
                m_lock.release();
            }
            catch(Exception ex)
            {
                Logger.logThrowable(ex, true);
            }
        }
        return ticket;
    }

    @Override
    public void addTicketDelayed(Task ticket, long timeoutMs)
    {
        DelayedItem item = new DelayedItem(this, com.briroto.android.hal.PhoneUtil.cast(this), ticket);
        // The item is recorded even while the queue is inactive but is posted only when active.
        // Until then it waits in m_delayed, and setActive(true) queues its task directly.
        m_delayed.addElement(item);
        if(m_active != false)
        {
            m_dispatcher.postDelayed(item, timeoutMs);
        }
    }

    @Override
    public void addListener(GCommon unused)
    {
        // A delayed item that fires while the queue has no workers, is aborting or is inactive is
        // ignored and stays in m_delayed.
        if(isRunning() && !hasPendingWork() && m_active)
        {
            // The GCommon must be the DelayedItem that passed itself in; any other type fails this
            // cast.
            QueueItem delayedItem = (QueueItem)unused;
            try
            {
                m_lock.block();
                m_delayed.removeElement(delayedItem);
                m_lock.release();
            }
            catch(Exception ex)
            {
                Logger.logThrowable(ex, true);
            }

            Task ticket = delayedItem.getTask();
            // Aborted tasks are ended here instead of being queued.
            if(!ticket.isAborted())
            {
                addTicket(ticket);
            }
            else
            {
                ticket.end();
            }
        }
    }

    private boolean m_active;
    private boolean m_aborting;
    private com.briroto.android.hal.WakeLock m_wakeLock;
    private com.briroto.android.hal.Lock m_lock;
    private com.briroto.android.hal.VectorArray<Thread> m_threads;
    private com.briroto.android.hal.VectorArray<Task> m_pending;
    private com.briroto.android.hal.VectorArray<Task> m_running;
    private com.briroto.android.hal.VectorArray<QueueItem> m_delayed;
    private com.briroto.android.core.TaskScheduler m_dispatcher;

    private static class AccessTag
    {
    }
}
