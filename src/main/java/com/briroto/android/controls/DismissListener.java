/*
 * Callback TimePickerFragment invokes on destruction when the picker was never confirmed.
 */
package com.briroto.android.controls;

public interface DismissListener
{
    void onDismissed(TimePickerFragment fragment);
}
