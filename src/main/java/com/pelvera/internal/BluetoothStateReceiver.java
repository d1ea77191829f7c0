/*
 * Forwards Bluetooth adapter state-change broadcasts to the shared BluetoothStateMonitor, running
 * the update on the service thread.
 */
package com.pelvera.internal;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BluetoothStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, final Intent intent) {
        XoneService.runOnServiceThread(new Runnable() {
            @Override
            public void run() {
                String action = intent.getAction();
                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    // A missing extra yields -1, which matches neither on nor off, so the monitor
                    // reports and stores nothing.
                    int bluetoothTurnedOn = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    BluetoothStateMonitor.getInstance().updateBluetoothState(bluetoothTurnedOn);
                }
            }
        });
    }
}
