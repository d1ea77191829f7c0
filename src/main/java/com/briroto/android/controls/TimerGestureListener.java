/*
 * Routes gestures on a GTimerView to its drag or tap handlers at the event's position.
 */
package com.briroto.android.controls;

import android.view.GestureDetector;
import android.view.MotionEvent;

class TimerGestureListener extends GestureDetector.SimpleOnGestureListener
{
    final GTimerView timerView;


    TimerGestureListener(GTimerView timerView)
    {
        this.timerView = timerView;
    }


    @Override
    public boolean onDown(MotionEvent e)
    {
        // While no duration is set, touches act as drags; otherwise they go to handleTap, with
        // different flags for down, scroll and tap-up.
        if (timerView.isDurationUnset())
            return timerView.handleDrag(e.getX(), e.getY());

        return timerView.handleTap(e.getX(), e.getY(), true, true);
    }


    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        if (timerView.isDurationUnset())
            return timerView.handleDrag(e2.getX(), e2.getY());

        return timerView.handleTap(e2.getX(), e2.getY(), true, false);
    }


    @Override
    public boolean onSingleTapUp(MotionEvent e)
    {
        // Returns false whatever handleTap reports.
        timerView.handleTap(e.getX(), e.getY(), false, true);
        return false;
    }
}
