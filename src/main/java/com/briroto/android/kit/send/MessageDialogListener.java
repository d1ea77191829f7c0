/*
 * Callback invoked when MessageDialog's single button is clicked.
 */
package com.briroto.android.kit.send;

public interface MessageDialogListener
{
    public void onConfirmed();
}
