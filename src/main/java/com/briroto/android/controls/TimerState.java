/*
 * Mutable record holding a GTimerView together with a fixed flag, a time value and a duration, all
 * set by the constructor.
 */
package com.briroto.android.controls;

class TimerState
{
    final GTimerView    timerView;
    boolean             isFixed;
    double              timeValue;
    int                 duration;


    TimerState(GTimerView timerView, boolean isFixed, double timeValue, int duration)
    {
        this.timerView = timerView;
        this.isFixed = isFixed;
        this.timeValue = timeValue;
        this.duration = duration;
    }
}
