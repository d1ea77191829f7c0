package com.briroto.android.net;

/**
 * Items that are processed via TaskQueue should
 * inherit from this base class.
 */
class BaseTask implements Task
{
    /**
     * Initializes a new instance of the BaseTask class.
     */
    public BaseTask()
    {
        // Initialize members.
        m_owner = null;
        m_aborted = false;
    }

    @Override
    public void attach(TicketTracker owner, com.briroto.android.core.TaskScheduler dispatcher)
    {
        m_owner = owner;
        m_dispatcher = dispatcher;
        // Attaching clears the abort flag, so a task that is queued again starts fresh.
        m_aborted = false;
    }

    @Override
    public void complete()
    {
    }

    @Override
    public void end()
    {
    }

    @Override
    public void begin()
    {
    }

    @Override
    public boolean isDone()
    {
        return false;
    }

    @Override
    public boolean isAborted()
    {
        return m_aborted;
    }

    @Override
    public void abort()
    {
        m_aborted = true;
    }

    protected TicketTracker m_owner;
    protected com.briroto.android.core.TaskScheduler m_dispatcher;
    protected boolean m_aborted;
}
