/*
 * Passes Runnables from add callers to worker threads under a single lock, first in, first out.
 * state 0 means open. state 1 means closed: add is refused, and take returns null once the queue
 * is empty. state 2 makes take return null at once. running counts jobs taken and not yet
 * finished.
 */
package unnamed;

public final class JobQueue
{
    private static final TaggedLogger LOG = TaggedLogger.create("com.idevio.util.concurrent.FifoJobQueue");
    private final Object lock = new Object();
    private final ObjectList jobs = new ObjectList();
    private int running = 0;
    private int state = 0;

    JobQueue()
    {
    }

    public final Runnable take()
    {
        synchronized (this.lock)
        {
            while (this.state != 2)
            {
                if (this.jobs.size == 0)
                {
                    if (this.state == 1)
                    {
                        return null;
                    }
                    try
                    {
                        // The wait sits inside the loop, so state and queue size are rechecked
                        // after each wake. An interrupt is only logged, and waiting continues.
                        this.lock.wait();
                    }
                    catch (InterruptedException e)
                    {
                        LOG.error("Thread interrupted.", e);
                    }
                }
                else
                {
                    this.running++;
                    // The job is popped from the end, and the slot is nulled so the array does not
                    // keep the finished job reachable.
                    ObjectList list = this.jobs;
                    list.size = list.size - 1;
                    Object job = list.elements[list.size];
                    list.elements[list.size] = null;
                    return (Runnable) job;
                }
            }
        }
        return null;
    }

    public final void add(Runnable job)
    {
        synchronized (this.lock)
        {
            if (this.state != 0)
            {
                throw new IllegalStateException("Can not add jobs to closed queue.");
            }
            // Inserting at index 0 and taking from the end gives first-in-first-out order.
            this.jobs.insert(0, job);
            // All waiting takers wake; those that find no job go back to waiting.
            this.lock.notifyAll();
        }
    }

    public final void finishJob()
    {
        synchronized (this.lock)
        {
            this.running--;
            this.lock.notifyAll();
        }
    }

    public final void close()
    {
        synchronized (this.lock)
        {
            // Jobs already queued are still handed out; take returns null only after they are
            // drained.
            this.state = 1;
            this.lock.notifyAll();
        }
    }
}
