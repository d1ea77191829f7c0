/*
 * Receives a GTimerView's new expire time, which TimePickerFragment formats as a Date.
 */
package com.briroto.android.controls;

public interface ExpireTimeListener 
{
    void onExpireTimeChanged(GTimerView view, long time);
}
