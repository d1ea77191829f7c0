package se.pridatra.util;

import se.pridatra.palette.api.AppServices;
import se.pridatra.core.request.ClientCallback;

/**
 * Timer thread. Executes tasks (ClientCallback call-backs) after a given
 * delay. The tasks are posted in a ordered queue.
 */
public final class TimerThread extends Thread
{
	/** First element in queue, which is sorted by time. null is no entries. */
	private ScheduledTask head = null;
	
    /**
     * Read and written only under the monitor in schedule, but read in run without it, so a change
     * may be seen late. Nothing in these files ever sets it to true.
     */
    private boolean stopped = false;
    
	//--------------------------------------------------------------------------
    // public constructor and methods
	//--------------------------------------------------------------------------
    
    /**
     * @see Thread.Thread()
     */
    public TimerThread()
    {
        // The thread starts as soon as it is constructed, so creating a TimerThread already leaves
        // one worker thread running that waits on this monitor.
        this.start();
    }
	
    /**
     * Schedule a call-back task in milliseconds.
     * 
     * @param delay     millisecond delay before task execution
     * @param code      call-back code passed to the target
     * @param target    call-back target
     * @see ClientCallback
     * @see #cancel
     */
	public final void schedule(long delay, short code, ClientCallback target)
	{
        // The due time is absolute wall-clock time taken before the lock is acquired. A negative
        // or zero delay gives a task that is already due, and run executes it on its next pass.
        ScheduledTask task = new ScheduledTask(System.currentTimeMillis() + delay, code, target);
        synchronized (this)
        {
            // Strict comparison keeps FIFO order among equal times: a task whose time equals
            // head's time goes behind it, and behind every other task with that time.
            if (head == null || head.time > task.time)
            {
                // First in queue, empty queue or insert first in queue.
                task.next = head;
                head = task;
                // Only a new head changes how long run must wait, so notify only here. It wakes a
                // wait(delay) early, or a wait() on an empty queue.
                this.notify();
            }
            else
            {
                ScheduledTask prev = head;
                do
                {
                    // Checked only when inserting past the head. A task that would become the new
                    // head is still queued after stop.
                    if (stopped)
                    {
                        break; // Timer stopped, do not schedule new tasks.
                    }
                    
                    ScheduledTask next = prev.next;
                    // Insert before the first later task. For times 10, 20, 20, a new 20 goes
                    // after both 20s.
                    if (next == null || next.time > task.time)
                    {
                        // End of queue or insert before next task.
                        task.next = prev.next;
                        prev.next = task;
                        break;
                    }
                    prev = next;
                }
                while (true);
            }
        }
    }
    
	/**
	 * Cancel a task scheduled with <code>schedule</code>. Only the first task
	 * with the given target and call-back code is canceled from queue.
	 * 
	 * @param target    call-back target used as <code>schedule</code> parameter
	 * @param code      call-back code used as <code>schedule</code> parameter
	 * @return			canceled task or null if not found
	 */
	public final ScheduledTask cancel(ClientCallback target, short code)
	{
		ScheduledTask prev, task;
		synchronized (this)
		{
			if (head != null)
			{
				// The match uses the code parameter. Targets are
				// compared by reference, not with equals.
				if (head.code == code && head.target == target)
				{
					// Find match in first in queue.
					task = head;
					head = head.next;
				}
				else
				{
					// Find execution target in queue.
					prev = head;
					// Walks the list with prev one node behind task, so a match can be unlinked by
					// relinking prev.next.
					do
					{
						task = prev.next;
						if (task == null)
						{
							// No matching task scheduled.
							return null;
						}
						else if (task.code == code && task.target == target)
						{
							// Remove task from queue.
							prev.next = task.next;
							break;
						}
						else
						{
							prev = task;
						}
					}
					while (true);
				}
			}
			else
			{
				// No tasks scheduled.
				return null;
			}
		}
		// The removed task's next field still points into the queue. Use it only as a value, not
		// as a list.
		return task;
	}
	
	//--------------------------------------------------------------------------
	// Thread implementation
	//--------------------------------------------------------------------------

    /**
     * Wait for scheduled tasks and execute them when they expire.
     */
    @Override
	public final void run()
	{
		try
		{
			while (!stopped)
			{
				ScheduledTask task = null;
				synchronized (this)
				{
                    if (head != null)
                    {
                        // Time until first target should be executed.
                        long delay = head.time - System.currentTimeMillis();
                        if (delay > 0)
                        {
                            // wait returns early on notify, on a spurious wakeup, or when the
                            // delay runs out. The due check below then decides, and if head is not
                            // due yet the loop goes round and waits again.
                            this.wait(delay);
                            // head may have changed while waiting, through a new head from
                            // schedule or a removal by cancel, so the current head is checked
                            // again.
                            if (head != null && System.currentTimeMillis() >= head.time)
                            {
                                // Remove from queue and execute when synchronize ends.
                                task = head;
                                // Tasks are unlinked under the lock but executed outside it. A
                                // callback can therefore call schedule or cancel without
                                // deadlocking on this monitor.
                                head = head.next;
                            }
                        }
                        else
                        {
                            // Already expired, remove from queue.
                            task = head;
                            head = head.next;
                        }
                    }
                    else
                    {
                        // Wait for any new target to schedule.
                        this.wait();
                    }
				}

				// Execute expired task.
                if (task != null)
                {
                    try
                    {
                        // The callback is always passed null as its second argument. Tasks run one
                        // at a time on this thread, so a slow callback delays every later task.
                        task.target.onEvent(task.code, null);
                    }
                    catch (Throwable t)
                    {
                        // Do not let a failing task stop the timer.
                        AppServices.logger.logError("timer", t);
                    }
                }
			}
		}
		catch (Throwable t)
		{
            // Just ignore termination exceptions.
		}
	}

}
