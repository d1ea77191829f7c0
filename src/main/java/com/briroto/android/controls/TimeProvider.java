/*
 * Source of the current time, passed by TimePickerFragment to GTimerView.
 */
package com.briroto.android.controls;

public interface TimeProvider
{
    long getTime();
}
