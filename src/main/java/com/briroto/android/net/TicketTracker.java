/*
 * Accepts Task objects immediately, after a delay, or with a notify flag, and removeTicket takes
 * them back out with a boolean result. PendingRequest submits its login and account-creation jobs
 * here through addTicket. It reports the current task, pending work, running state and a
 * TaskScheduler, and it can be paused or deactivated.
 */
package com.briroto.android.net;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.TaskScheduler;

public interface TicketTracker extends GCommon
{
    void setActive(boolean active);
    boolean hasCapability(int capability);
    void setPaused(boolean paused);
    void addListener(GCommon listener);
    void addTicket(Task ticket);
    void addTicketDelayed(Task ticket, long delay);
    void addTicketFlagged(Task ticket, boolean bNotify);
    boolean removeTicket(Task ticket);
    boolean hasPendingWork();
    Task getCurrentTicket();
    boolean isRunning();
    TaskScheduler getStatus();
}
