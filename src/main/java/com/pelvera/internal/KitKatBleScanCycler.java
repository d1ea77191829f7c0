/*
 * Drives Bluetooth LE scanning through BluetoothAdapter.startLeScan and a single LeScanCallback,
 * and supplies the start and stop hooks and the scan and pause lengths for the BleScanCycler it
 * extends. Each advertisement that carries a scan record is moved off the Bluetooth callback
 * thread onto the service thread. There the crash resolver is told about the device before
 * processScanResult handles it. The adapter is looked up lazily on first use and then cached.
 */
package com.pelvera.internal;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.pelvera.internal.utilities.DebugLog;

import java.util.UUID;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class KitKatBleScanCycler extends BleScanCycler {
    private static final String TAG = "KitKatBleScanCycler";

    private BluetoothAdapter mBluetoothAdapter;

    private boolean mScanning = false;

    private BluetoothAdapter.LeScanCallback mScanCallback;

    public KitKatBleScanCycler(Context context, UUID desiredIdentifier, BeaconTrackingState beaconTrackingState,
                                BleScanCycler.Callbacks scanListener) {
        super(context, desiredIdentifier, beaconTrackingState, scanListener);
        this.enableCrashResolving();

        // One callback object is built and kept in a field so that stopLeScan receives the same
        // instance that was passed to startLeScan. The adapter uses that instance to identify
        // which scan to stop.
        mScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice bluetoothDevice, int rssi, final byte[] scanRecord) {
                // Without a scan record there is no advertising data to process.
                if (scanRecord != null) {
                    // Processing runs on the service thread rather than on the Bluetooth callback
                    // thread. The device and record are captured as finals for the queued task.
                    XoneService.runOnServiceThread(new Runnable() {
                        @Override
                        public void run() {
                            // Let the crash resolver know which device is being processed.
                            KitKatBleScanCycler.this.notifyCrashResolverOfDevice(bluetoothDevice);

                            KitKatBleScanCycler.this.processScanResult(bluetoothDevice, scanRecord);
                        }
                    });
                }
            }
        };
    }

    protected void startScanning() {
        if (mScanning) {
            Log.e(TAG, "StartScanning called on an already scanning cycler");
            return;
        }

        // If no BluetoothManager is available, nothing starts, and the caller gets no error beyond
        // the log written in getBluetoothAdapter.
        if (getBluetoothAdapter() != null) {
            getBluetoothAdapter().startLeScan(mScanCallback);
        }
    }

    protected void stopScanning() {
        if (getBluetoothAdapter() != null) {
            getBluetoothAdapter().stopLeScan(mScanCallback);
        }
    }

    protected int getScanDurationMilliseconds() {
        // The scan duration is the same in every state.
        if (mBeaconTrackingState.getPluggedIn() || XoneService.getInstance().isBackground()) {
            return 2000;
        }

        return 2000;
    }

    protected int getBetweenScanDurationMilliseconds() {
        // The 30000 ms pause applies only when the device is unplugged and the service is in the
        // background; plugged in or in the foreground gives 2000 ms. So an unplugged background
        // cycle is 2000 ms of scanning followed by 30000 ms idle.
        if (mBeaconTrackingState.getPluggedIn() || !XoneService.getInstance().isBackground()) {
            return 2000;
        }

        return 30000;
    }

    private BluetoothAdapter getBluetoothAdapter() {
        if (mBluetoothAdapter == null) {
            BluetoothManager bluetoothManager = (BluetoothManager) mContext.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
            // The field stays null on this path, so the lookup is retried on the next call instead
            // of caching the failure.
            if (bluetoothManager == null) {
                DebugLog.e(TAG, "bluetoothManager is null");
                return null;
            }

            mBluetoothAdapter = bluetoothManager.getAdapter();
        }

        return mBluetoothAdapter;
    }
}
