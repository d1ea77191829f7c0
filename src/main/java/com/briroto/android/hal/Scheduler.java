/*
 * Schedules a Notifier to be called after a delay; stop ends the scheduling.
 */
package com.briroto.android.hal;

import com.briroto.android.core.GCommon;

/**
 * <code>Scheduler</code> provides a scheduling service.
 */
public interface Scheduler extends GCommon
{
    /**
     * @param delay
     * @param notifier
     */
    public void schedule(long delay, Notifier notifier);

    public void stop();
}
