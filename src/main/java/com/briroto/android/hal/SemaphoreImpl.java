package com.briroto.android.hal;

import java.util.concurrent.Semaphore;

class SemaphoreImpl implements WakeLock
{
    public SemaphoreImpl()
    {
        // Starts with no permits, so acquire() blocks until setTimeout releases some.
        m_sem = new Semaphore(0);    
    }

    @Override
    public void acquire()
    {
        try
        {
            // An interrupt ends the wait without taking a permit and without keeping the interrupt
            // flag.
            m_sem.acquire();
        }
        catch (InterruptedException e)
        {
        }
    }

    @Override
    public void setTimeout(int milliseconds)
    {
        // Adds the given number of permits; it does not set a time limit.
        m_sem.release(milliseconds);
    }

    private Semaphore m_sem; 
}
