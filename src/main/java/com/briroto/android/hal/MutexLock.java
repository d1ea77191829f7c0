package com.briroto.android.hal;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Reentrant, so each block() must be matched by one release() on the same thread.
 */
class MutexLock implements Lock
{
    public MutexLock()
    {
        m_lock = new ReentrantLock();
    }

    @Override
    public void block()
    {
        m_lock.lock();
    }

    @Override
    public void release()
    {
        m_lock.unlock();
    }

    private ReentrantLock m_lock; 
}
