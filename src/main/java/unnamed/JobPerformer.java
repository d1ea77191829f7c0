/*
 * Worker loop for a pool thread: it repeatedly takes a job from the shared JobQueue, runs it and
 * reports completion, until take returns null.
 */
package unnamed;

final class JobPerformer implements Runnable
{
    private static final TaggedLogger LOG = TaggedLogger.create("com.idevio.util.concurrent.JobPerformer");
    private final JobQueue queue;

    public JobPerformer(JobQueue queue)
    {
        this.queue = queue;
    }

    @Override
    public final void run()
    {
        while (true)
        {
            Runnable job = this.queue.take();

            // null means the queue was closed and emptied, or stopped.
            if (job == null)
            {
                break;
            }
            // Any Throwable is logged so that one failing job does not end the thread. finishJob
            // runs in finally, so every job taken is counted as finished.
            try
            {
                job.run();
            }
            catch (Throwable e)
            {
                LOG.error("Job performer caught exception.", e);
            }
            finally
            {
                this.queue.finishJob();
            }
        }
        LOG.debug("Job performer exiting.");
    }
}
