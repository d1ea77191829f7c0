/*
 * One poll step for a ThrottledQueue: it delivers items that are ready at the current time, then
 * asks the queue to schedule the next poll.
 */
package com.briroto.android.net;

import com.briroto.android.hal.Clock;

class QueuePollTask implements Runnable
{
    public QueuePollTask(ThrottledQueue queue)
    {
        parent = queue;
    }

    @Override
    public void run()
    {
        parent.dispatchReady(Clock.getTime());
        parent.rearmPoll();
    }

    private ThrottledQueue parent;
}
