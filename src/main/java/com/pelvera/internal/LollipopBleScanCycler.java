/*
 * Runs Bluetooth LE scan windows for BleScanCycler with the scanner API available from Lollipop
 * on. Two manufacturer-data filters are built once in the constructor: one requires a fixed prefix
 * followed by the configured proximity UUID, and the other matches a second manufacturer id.
 * Matching results are handed to the service thread for crash-resolver notification and parsing by
 * processScanResult. Scan and pause lengths depend on power, foreground state and how long beacons
 * have been inside. The scanner is fetched lazily and is null whenever Bluetooth is not on.
 */
package com.pelvera.internal;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.pelvera.internal.utilities.DebugLog;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class LollipopBleScanCycler extends BleScanCycler {
    private static final String TAG = "LollipopBleScanCycler";

    private static final int IBEACON_MANUFACTURER_ID = 0x004c;
    private static final int SBEACON_MANUFACTURER_ID = 0x00f9;

    private static final byte[] IBEACON_MANUFACTURER_DATA_PREFIX = {0x02, 0x15};
    /**
     * All-ones mask bytes make both prefix bytes required to match exactly.
     */
    private static final byte[] IBEACON_MANUFACTURER_DATA_PREFIX_MASK = {(byte) 0xff, (byte) 0xff};
    /**
     * Used as both data and mask; with every mask bit cleared, the filter depends only on the
     * manufacturer id.
     */
    private static final byte[] ZERO_BYTE_ARRAY = {0x00};

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mScanner;
    /**
     * Set only after startScan returns normally; it guards against a second start and lets
     * stopScanning skip when nothing was started.
     */
    private boolean mScanning = false;
    private List<ScanFilter> mScanFilters;
    private ScanCallback mScanCallback;

    public LollipopBleScanCycler(Context context, UUID proximityUuid, BeaconTrackingState beaconTrackingState, Callbacks callbacks) {
        super(context, proximityUuid, beaconTrackingState, callbacks);
        mScanFilters = createScanFilters(proximityUuid);
        enableCrashResolving();
        // Results without a scan record are dropped. The rest are processed on the service thread
        // so parsing runs on the same thread as the other tracking work.
        mScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, final ScanResult result) {
                if (result.getScanRecord() != null) {
                    XoneService.runOnServiceThread(new Runnable() {
                        @Override
                        public void run() {
                            notifyCrashResolverOfDevice(result.getDevice());
                            processScanResult(result.getDevice(), result.getScanRecord().getBytes());
                        }
                    });
                }
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                // The scan settings set no report delay, so results are delivered one at a time
                // and batches only reach this log.
                Log.e(TAG, "onBatchScanResults called unexpectedly");
            }

            @Override
            public void onScanFailed(int errorCode) {
                Log.e(TAG, "Scan Failed: "+errorCode);
            }
        };
    }

    /**
     * A NullPointerException from startScan leaves mScanning false, so the next cycle tries again
     * and stopScanning does nothing.
     */
    @Override
    protected void startScanning() {
        if (mScanning) {
            Log.e(TAG, "StartScanning called on an already scanning cycler");
            return;
        }

        ScanSettings scanSettings = getScanSettings();

        if (getScanner() != null) {
            try {
                getScanner().startScan(mScanFilters, scanSettings, mScanCallback);
                mScanning = true;
            } catch (NullPointerException npe) {
                DebugLog.e(TAG, "Null pointer exception in startScan(): "+npe.toString());
            }
        }
    }

    /**
     * mScanning is cleared even when no scanner is available, for example when Bluetooth was
     * switched off mid-scan, so a later start is not blocked.
     */
    @Override
    protected void stopScanning() {
        if (mScanning) {
            BluetoothLeScanner scanner = getScanner();
            if (scanner != null) {
                try {
                    scanner.stopScan(mScanCallback);
                } catch (NullPointerException npe) {
                    DebugLog.e(TAG, "Null pointer exception in stopScan(): "+npe.toString());
                }
            }
            mScanning = false;
        }
    }

    /**
     * Charging or foreground always scans for 60000 ms. In background on battery, with the longest
     * stay inside any beacon at 90 s, the result is 2000 ms; at 30 s it is 4000 ms; with no beacon
     * inside it is 60000 ms.
     */
    @Override
    protected int getScanDurationMilliseconds() {
        if (mBeaconTrackingState.getPluggedIn() || !XoneService.getInstance().isBackground()) {
            return 1 * 60 * 1000; // 1 minute scan duration
        }

        int maxInsideSeconds = getMaxBeaconInsideSeconds();
        if (maxInsideSeconds > 60) {
            return 2000; // 2 second scan duration
        } else if (maxInsideSeconds > 0) {
            return 4000; // 4 second scan duration
        } else {
            return 1 * 60 * 1000; // 1 minute scan duration
        }
    }

    /**
     * Only in background, on battery and with at least one beacon inside does the pause grow to
     * 10000 ms; every other case pauses 2000 ms.
     */
    @Override
    protected int getBetweenScanDurationMilliseconds() {
        if (mBeaconTrackingState.getPluggedIn() || !XoneService.getInstance().isBackground()) {
            return 2000; // 2 second non-scanning duration
        }
        if (mBeaconTrackingState.getBeaconsInside().size() != 0 ) {
            return 10000; // 10 second non-scanning duration
        }
        return 2000; // 2 second non-scanning duration
    }

    /**
     * The adapter is cached once found, but its state is checked on every call, so switching
     * Bluetooth off makes this return null. The scanner is cached after the first lookup while the
     * adapter is on.
     */
    private BluetoothLeScanner getScanner() {
        if (mBluetoothAdapter == null) {
            BluetoothManager bluetoothManager = (BluetoothManager) mContext.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                DebugLog.e(TAG, "bluetoothManager is null");
                return null;
            } else {
                mBluetoothAdapter = bluetoothManager.getAdapter();
                if (mBluetoothAdapter == null) {
                    DebugLog.e(TAG, "BluetoothAdapter is null");
                    return null;
                }
            }
        }
        if (mBluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
            DebugLog.i(TAG, "Bluetooth is disabled");
            return null;
        }

        if (mScanner == null) {
            mScanner = mBluetoothAdapter.getBluetoothLeScanner();
        }
        return mScanner;
    }

    /**
     * Builds the filters only when mScanFilters is still null. With no UUID, any payload starting
     * with the prefix matches. With a UUID, the data is the prefix followed by 16 UUID bytes, most
     * significant long first in ByteBuffer's big-endian order, with an all-ones 18-byte mask for
     * an exact match. A result matching either filter in the list is reported.
     */
    private List<ScanFilter> createScanFilters(UUID proximityUuid) {
        if (mScanFilters == null) {
            ScanFilter iBeaconFilter;

            if (proximityUuid == null) {
                iBeaconFilter = new ScanFilter.Builder().
                        setManufacturerData(IBEACON_MANUFACTURER_ID,
                                IBEACON_MANUFACTURER_DATA_PREFIX,
                                IBEACON_MANUFACTURER_DATA_PREFIX_MASK).build();
            } else {
                ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
                bb.putLong(proximityUuid.getMostSignificantBits());
                bb.putLong(proximityUuid.getLeastSignificantBits());
                byte[] uuid = bb.array();
                byte[] uuidMask = new byte[] {(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff,
                        (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff,
                        (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff,
                        (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff};

                byte[] manufacturerData = new byte[IBEACON_MANUFACTURER_DATA_PREFIX.length + uuid.length];
                System.arraycopy(IBEACON_MANUFACTURER_DATA_PREFIX, 0, manufacturerData, 0, IBEACON_MANUFACTURER_DATA_PREFIX.length);
                System.arraycopy(uuid, 0, manufacturerData, IBEACON_MANUFACTURER_DATA_PREFIX.length, uuid.length);

                byte[] manufacturerDataMask = new byte[IBEACON_MANUFACTURER_DATA_PREFIX_MASK.length + uuidMask.length];
                System.arraycopy(IBEACON_MANUFACTURER_DATA_PREFIX_MASK, 0, manufacturerDataMask, 0, IBEACON_MANUFACTURER_DATA_PREFIX_MASK.length);
                System.arraycopy(uuidMask, 0, manufacturerDataMask, IBEACON_MANUFACTURER_DATA_PREFIX_MASK.length, uuidMask.length);

                iBeaconFilter = new ScanFilter.Builder().
                        setManufacturerData(IBEACON_MANUFACTURER_ID,
                                manufacturerData, manufacturerDataMask).build();
            }

            ScanFilter sBeaconFilter = new ScanFilter.Builder().
                    setManufacturerData(SBEACON_MANUFACTURER_ID,
                            ZERO_BYTE_ARRAY, ZERO_BYTE_ARRAY).build();

            mScanFilters = new ArrayList<ScanFilter>();
            mScanFilters.add(iBeaconFilter);
            mScanFilters.add(sBeaconFilter);
        }
        return mScanFilters;
    }

    private ScanSettings getScanSettings() {
        ScanSettings.Builder builder = new ScanSettings.Builder();
        // Low-power mode keeps the radio cost down; the short background windows above depend on
        // this mode's detection rate.
        builder = builder.setScanMode(ScanSettings.SCAN_MODE_LOW_POWER);

        return builder.build();
    }

    // Get the maximum of beacons inside seconds from beacons inside
    private int getMaxBeaconInsideSeconds() {
        // Starting at zero makes an empty map, or one with only non-positive times, return 0,
        // which getScanDurationMilliseconds treats as no beacon inside.
        int max = 0;
        for (BeaconStatus beaconStatus : mBeaconTrackingState.getBeaconsInside().values()) {
            int insideSeconds = beaconStatus.getSecondsInside();
            if (insideSeconds > max) {
                max = insideSeconds;
            }
        }
        return max;
    }
}
