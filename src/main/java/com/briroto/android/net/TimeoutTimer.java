/*
 * Cancels an HttpJob when run; HttpJob posts it 60 seconds ahead and withdraws it once connect()
 * returns.
 */
package com.briroto.android.net;

class TimeoutTimer implements Runnable
{
    //  MEMBERS

    private HttpJob job;


    //  CONSTRUCTION

    public TimeoutTimer(HttpJob job)
    {
        this.job = job;
    }


    //  INTERFACE Runnable

    @Override
    public void run()
    {
        Logger.log(3, "HttpJob.TimeoutTimer.run");
        job.cancel();
    }
}
