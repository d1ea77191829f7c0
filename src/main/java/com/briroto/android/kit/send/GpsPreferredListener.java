/*
 * Callback for choosing, in GpsPreferredDialog, to send without enabling GPS.
 */
package com.briroto.android.kit.send;

public interface GpsPreferredListener
{
    public void onSendSelected();
}
