package com.briroto.android.hal;

import android.os.Handler;

import com.briroto.android.core.TaskScheduler;

/**
 * Posts to the Handler of the thread that constructs it, so it must be built on a thread that has
 * a Looper.
 */
class UiThreadDispatcher implements TaskScheduler
{
    public UiThreadDispatcher()
    {
        m_handler = new Handler();
        m_thread = Thread.currentThread();
    }

    @Override
    public void post(Runnable r)
    {
        m_handler.post(r);
    }

    @Override
    public void postDelayed(Runnable r, long delay)
    {
        m_handler.postDelayed(r, delay);
    }

    @Override
    public void cancel(Runnable r)
    {
        m_handler.removeCallbacks(r);
    }

    @Override
    public boolean isActive()
    {
        // True only on the thread that created this dispatcher.
        return Thread.currentThread().equals(m_thread);
    }

    private Handler m_handler;
    private Thread m_thread;
}
