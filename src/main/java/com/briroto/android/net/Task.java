package com.briroto.android.net;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.TaskScheduler;

/**
 * Task interface, a generic interface for representing a
 * client-side task.
 */
public interface Task extends GCommon
{
    /**
     * Attach the task to a tracker.
     *
     * @param   tracker     Ticket tracker to attach to.
     * @param   runner      Run handler for parent object.
     */
    void attach(TicketTracker tracker, TaskScheduler runner);

    /**
     * Abort a task in progress.
     */
    void abort();

    /**
     * Start the task.
     */
    void begin();

    /**
     * Ends the task.
     */
    void end();

    /**
     * Completes the task.
     */
    void complete();

    /**
     * Determines if the task is done.
     *
     * @return  True if the task is done, false otherwise.
     */
    boolean isDone();

    /**
     * Determines if the task is aborted.
     *
     * @return  True if the task is aborted, false otherwise.
     */
    boolean isAborted();
}
