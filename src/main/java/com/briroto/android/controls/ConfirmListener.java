/*
 * Callback that TimePickerFragment invokes when its confirm button is clicked.
 */
package com.briroto.android.controls;

public interface ConfirmListener
{
    void onConfirmed(TimePickerFragment fragment);
}
