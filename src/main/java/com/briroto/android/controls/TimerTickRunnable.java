/*
 * Each run syncs the view's modify time and reposts itself one second later, so ticking continues
 * until the runnable is removed from the view's queue.
 */
package com.briroto.android.controls;

class TimerTickRunnable implements Runnable
{
    final GTimerView  timerView;


    TimerTickRunnable(GTimerView timerView)
    {
        this.timerView = timerView;
    }


    @Override
    public void run()
    {
        timerView.syncModifyTime();

        // Tick the clock every second
        timerView.postDelayed(this, 1000);
    }
}
