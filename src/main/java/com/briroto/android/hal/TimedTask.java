package com.briroto.android.hal;

import com.briroto.android.core.TaskScheduler;

/**
 * Runs an action repeatedly at a fixed interval until stopped.
 */
class TimedTask implements SensorService, Runnable
{
    /**
     * Creates a new timed task scheduler.
     *
     * @param action Action to perform at completion of regular interval
     * @param intervalMs Number of milliseconds between scheduled events
     * @param scheduler Scheduler used to post the delayed runs
     */
    public TimedTask(Runnable action, long intervalMs, TaskScheduler scheduler)
    {
        // Set the properties for the scheduled event, but do not start scheduling it yet
        this.action = action;
        this.delayMs = intervalMs;
        this.scheduler = scheduler;
        this.running = false;
    }

    /**
     * Starts the timed task scheduler.
     */
    @Override
    public void start()
    {
        stop();

        scheduler.postDelayed(this, delayMs);

        running = true;
    }

    /**
     * Stops the timed task scheduler.  Note that this just cancels the pending timed events,
     * it does not cancel the actual action that was scheduled previously.
     */
    @Override
    public void stop()
    {
        if (running)
        {
            scheduler.cancel(this);

            running = false;
        }
    }

    @Override
    public void run()
    {
        // Run when the scheduler hits the alarm point
        if (running)
        {
            action.run();

            if (running)
            {
                scheduler.postDelayed(this, delayMs);
            }
        }
    }

    /**
     * The action to perform at completion of regular interval
     */
    private Runnable action;

    /**
     * Action scheduler
     */
    private TaskScheduler scheduler;

    /**
     * Number of milliseconds between scheduled action performance
     */
    private long delayMs;

    /**
     * Flag denoting if we are running or not
     */
    private boolean running;
}
