package com.briroto.android.net;

/**
 * Finishes a task after its work has run.
 */
class TaskRunner implements Runnable
{
    public TaskRunner(WorkerLoop delegate, Task task)
    {
        loop = delegate;
        m_ticket = task;
    }

    @Override
    public void run()
    {
        // An aborted task gets end() and never begin().
        if(m_ticket.isAborted())
        {
            // If the ticket was aborted, get it to clean up.
            m_ticket.end();
        }
        else
        {
            m_ticket.begin();
        }
        // Detach from the tracker.
        m_ticket.attach(null, null);
    }

    private Task m_ticket;
    final WorkerLoop loop;
}
