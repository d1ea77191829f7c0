package com.pelvera;

/**
 * Receives the start and stop of each Bluetooth scan of the Xone framework; set with
 * {@link XoneManager#setBluetoothListener(XoneBluetoothListener)}. Called on the framework's
 * service thread.
 */
public interface XoneBluetoothListener {
    void onBluetoothScanStarted();

    void onBluetoothScanStopped();
}
