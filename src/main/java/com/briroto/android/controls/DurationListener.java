/*
 * Receives a GTimerView's duration in seconds each time the view reports a change.
 */
package com.briroto.android.controls;

public interface DurationListener
{
    void onDurationChanged(GTimerView view, int seconds);
}
