/*
 * Fixed pool of worker threads sharing one JobQueue. The constructor starts maxThreads threads,
 * each running a JobPerformer that blocks in take until jobs arrive. execute enqueues a job for
 * the next free worker. queue and threads are public, so closing the queue lets the workers drain
 * it and exit.
 */
package unnamed;

public final class ThreadPool
{
    public final JobQueue queue;
    public final Thread[] threads;

    public ThreadPool(int maxThreads, String poolName)
    {
        this.queue = new JobQueue();

        // If a check fails here, no thread has been started yet.
        DownloadContext.checkArgument(maxThreads > 0, "Need at least one thread to be useful.");
        DownloadContext.requireNonNull(poolName, "name");
        this.threads = new Thread[maxThreads];
        for (int i = 0; i < maxThreads; i++)
        {
            // A pool named "io" with two threads gives threads named "ThreadPool, io, Thread 0"
            // and "ThreadPool, io, Thread 1".
            String name = "ThreadPool, " + poolName + ", Thread " + i;
            JobPerformer performer = new JobPerformer(this.queue);
            this.threads[i] = new Thread(performer, name);
            this.threads[i].start();
        }
    }

    public final void execute(Runnable job)
    {
        DownloadContext.requireNonNull(job, "job");
        try
        {
            this.queue.add(job);
        }
        catch (IllegalStateException e)
        {
            // A closed queue is reported with this message, and the original exception is not
            // attached.
            throw new IllegalStateException("May not add jobs to closed run service.");
        }
    }
}
