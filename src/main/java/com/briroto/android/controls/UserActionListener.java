/*
 * Notified when a user action on a GTimerView completes.
 */
package com.briroto.android.controls;

public interface UserActionListener
{
    void onUserActionComplete(GTimerView view);
}
