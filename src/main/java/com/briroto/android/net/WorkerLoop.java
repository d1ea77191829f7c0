package com.briroto.android.net;

/**
 * Worker thread body that takes tasks from a tracker and runs them.
 */
class WorkerLoop implements Runnable
{
    public WorkerLoop(TicketTracker owner, com.briroto.android.core.TaskScheduler dispatcher)
    {
        m_tracker = owner;
        m_dispatcher = dispatcher;
    }

    @Override
    public void run()
    {
        try
        {
            // Start looping.
            while(!m_tracker.hasPendingWork())
            {
                // Wait for the next task.
                Task ticket = m_tracker.getCurrentTicket();
                // The tracker may have been stopped while waiting.
                if(m_tracker.hasPendingWork())
                {
                    break;
                }

                // Run task.
                if(ticket != null)
                {
                    try
                    {
                        if(!ticket.isAborted())
                        {
                            ticket.complete();
                        }
                    }
                    catch(Exception ex)
                    {
                        // Log and continue.
                        Logger.logThrowable(ex, true);
                    }
                    // Remove from the running list.
                    m_tracker.removeTicket(ticket);
                    if(!m_tracker.hasPendingWork())
                    {
                        Runnable runnable = new TaskRunner(this, ticket);
                        // isDone() chooses the thread: true means the dispatcher, false means this
                        // worker.
                        if(ticket.isDone())
                        {
                            // Finish on the dispatcher.
                            m_dispatcher.post(runnable);
                        }
                        else
                        {
                            // Finish on this worker thread.
                            runnable.run();
                        }
                    }
                    else
                    {
                        break;
                    }
                }
            }
        }
        catch(Exception ex)
        {
            Logger.logThrowable(ex, true);
        }
        // Clear.
        m_tracker = null;
    }

    private TicketTracker m_tracker;
    private com.briroto.android.core.TaskScheduler m_dispatcher;
}
