/*
 * Drives repeated BLE scan cycles through a state machine in timerCallback, while subclasses
 * supply the actual start and stop of scanning and the durations. Every state change is triggered
 * by scheduleStateCheck. In the foreground it runs timerCallback on the service thread. In the
 * background it sets an alarm whose intent comes back through handleIntent. Scan records go
 * through BlePacketParser, and per-address maps join telemetry-only packets to the beacon identity
 * seen from the same device before callbacks are told. An optional crash resolver can force the
 * machine into RECOVERING until it reports completion.
 */
package com.pelvera.internal;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import com.pelvera.internal.utilities.DebugLog;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

abstract class BleScanCycler implements ActivityLifecycleManager.Listener, IntentHandler {
    private static final String TAG = "BleScanCycler";
    private ScanCycleState mState;
    private boolean mCyclingEnabled;
    private boolean mCrashResolvingEnabled;
    /**
     * Last beacon identity seen per device address, used to label later telemetry-only packets.
     */
    private Map<String, Beacon> mMACAddressToBeacon;
    /**
     * Telemetry from addresses that have not yet sent a beacon identity packet, held until one
     * arrives.
     */
    private Map<String, BeaconTelemetry> mMACAddressToOrphanTelemetry;
    /**
     * System.nanoTime deadline of the current scan, set when scanning starts.
     */
    private long mScanEndTimeNanos;
    private BluetoothCrashResolver mBluetoothCrashResolver;
    private PendingIntent mWakeUpOperation;
    private ScheduledFuture<?> mTimerCallbackFuture;
    protected Context mContext;
    boolean mRecoveryNeeded;
    protected BeaconTrackingState mBeaconTrackingState;
    protected Callbacks mCallbacks;
    private BlePacketParser mBlePacketParser;

    public BleScanCycler(Context context, UUID uuid, BeaconTrackingState beaconTrackingState, Callbacks callbacks) {
        mContext = context;
        mBlePacketParser = new BlePacketParser(uuid);
        mBeaconTrackingState = beaconTrackingState;
        mCallbacks = callbacks;
        mMACAddressToBeacon = new HashMap<>();
        mMACAddressToOrphanTelemetry = new HashMap<>();
        mState = ScanCycleState.NONE;
    }

    public void startCycling() {
        // The resolver is created only once, and only if enableCrashResolving ran before this
        // call. Its callbacks flip mRecoveryNeeded and force an immediate state check so the state
        // machine reacts.
        if (mCrashResolvingEnabled && mBluetoothCrashResolver == null) {
            mBluetoothCrashResolver = new BluetoothCrashResolver(mContext);
            mBluetoothCrashResolver.start(new BluetoothCrashResolver.Callbacks() {
                @Override
                public void recoveryNeeded() {
                    DebugLog.w(TAG, "CrashResolver has reported an imminent or detected crash");
                    mRecoveryNeeded = true;
                    scheduleStateCheck(0);
                }

                @Override
                public void recoveryComplete() {
                    DebugLog.w(TAG, "CrashResolver has finished recovering");
                    mRecoveryNeeded = false;
                    scheduleStateCheck(0);
                }

                @Override
                public void unrecoverableStateDetected() {
                    mCallbacks.unrecoverableStateDetected();
                }
            });
        }
        if (mCyclingEnabled) {
            DebugLog.e(TAG, "Called startCycling on an already cycling BleScanCycler");
            return;
        }
        mCyclingEnabled = true;
        // The intent handler is not unregistered in stopCycling but when timerCallback reaches
        // NONE, so a pending wake-up alarm can still be delivered and let the machine wind down.
        ActivityLifecycleManager.getInstance().addListener(this);
        XoneService.getInstance().registerIntentHandler(this);
        scheduleStateCheck(0);
    }

    public void stopCycling() {
        if (!mCyclingEnabled) {
            DebugLog.e(TAG, "Called stopCycling on an already stopped BleScanCycler");
            return;
        }
        mCyclingEnabled = false;
        ActivityLifecycleManager.getInstance().removeListener(this);
        // The immediate check lets timerCallback see the cleared flag, stop any running scan and
        // return to NONE.
        scheduleStateCheck(0);
    }

    protected void processScanResult(BluetoothDevice device, byte[] scanRecord) {
        if (!mCyclingEnabled) {
            return;
        }
        Pair<Beacon, BeaconTelemetry> beaconAndReading = mBlePacketParser.parseBlePacket(scanRecord);
        if (beaconAndReading == null) {
            return;
        }
        // A beacon packet is reported at once and takes over any held telemetry for that address
        // through update. A telemetry-only packet is reported under the remembered beacon if there
        // is one. Otherwise it is folded into, or stored as, held telemetry.
        if (beaconAndReading.first == null && beaconAndReading.second == null) {
            return;
        }

        Beacon beacon = beaconAndReading.first;
        BeaconTelemetry reading = beaconAndReading.second;

        String address = device.getAddress();
        if (beacon != null) {
            mMACAddressToBeacon.put(address, beacon);
            if (mMACAddressToOrphanTelemetry.containsKey(address)) {
                BeaconTelemetry orphanTelemetry = mMACAddressToOrphanTelemetry.get(address);
                mMACAddressToOrphanTelemetry.remove(address);
                if (reading != null) {
                    reading = orphanTelemetry.update(reading);
                }
            }
            mCallbacks.scanResultReceived(beacon, reading);
        } else if (mMACAddressToBeacon.containsKey(address)) {
            beacon = mMACAddressToBeacon.get(address);
            mCallbacks.scanResultReceived(beacon, reading);
        } else if (mMACAddressToOrphanTelemetry.containsKey(address)) {
            BeaconTelemetry orphanTelemetry = mMACAddressToOrphanTelemetry.get(address);
            orphanTelemetry.update(reading);
        } else {
            mMACAddressToOrphanTelemetry.put(address, reading);
        }
    }

    protected abstract void startScanning();

    protected abstract int getScanDurationMilliseconds();

    protected abstract int getBetweenScanDurationMilliseconds();

    protected abstract void stopScanning();

    protected void enableCrashResolving() {
        mCrashResolvingEnabled = true;
    }

    protected void notifyCrashResolverOfDevice(BluetoothDevice device) {
        if (!mCrashResolvingEnabled) {
            return;
        }
        if (mBluetoothCrashResolver == null) {
            DebugLog.e(TAG, "Crash reporting enabled but resolver is null");
        } else {
            mBluetoothCrashResolver.notifyScannedDevice(device);
        }
    }

    protected boolean shouldSubdivideScanCycle() {
        return true;
    }

    /**
     * NONE falls through to WAITING_FOR_NEXT_CYCLE on purpose. Enabling cycling therefore starts
     * the first scan in the same call. The zero-delay check scheduled in NONE is replaced by the
     * later scheduleStateCheck, which cancels or overwrites it. When cycling is disabled, the
     * fall-through reaches the branch that resets to NONE and unregisters the intent handler.
     */
    @SuppressWarnings({"ConstantConditions", "fallthrough"})
    final void timerCallback() {
        int currentBetweenScanDuration;
        switch (mState) {
            case NONE:
                if (mCyclingEnabled) {
                    mState = ScanCycleState.WAITING_FOR_NEXT_CYCLE;
                    scheduleStateCheck(0);
                    DebugLog.i(TAG, "Cycling Enabled");
                }
            case WAITING_FOR_NEXT_CYCLE:
                if (mRecoveryNeeded) {
                    DebugLog.i(TAG, "Recovery starting");
                    mBluetoothCrashResolver.startRecovery();
                    mState = ScanCycleState.RECOVERING;
                } else if (mCyclingEnabled) {
                    startScanning();
                    notifyServiceOfStart();
                    mState = ScanCycleState.SCANNING;
                    int currentScanDuration = getScanDurationMilliseconds();
                    // Example: a 10000 ms scan duration sets the deadline 10 s ahead. With
                    // subdivision, checks then come every 2000 ms.
                    mScanEndTimeNanos = System.nanoTime() + (currentScanDuration * 1000000L);
                    int waitTime = getScanWaitingTimeMillseconds();
                    scheduleStateCheck(waitTime);
                    DebugLog.d(TAG, "Starting cycle");
                } else {
                    mState = ScanCycleState.NONE;
                    XoneService.getInstance().unregisterIntentHandler(this);
                    DebugLog.i(TAG, "Cycling disabled");
                }
                break;
            case SCANNING:
                if (mRecoveryNeeded) {
                    stopScanning();
                    notifyServiceOfStop();
                    finishScanCycle();
                    DebugLog.i(TAG, "Recovery starting");
                    mBluetoothCrashResolver.startRecovery();
                    mState = ScanCycleState.RECOVERING;
                } else if (!mCyclingEnabled) {
                    stopScanning();
                    notifyServiceOfStop();
                    finishScanCycle();
                    mState = ScanCycleState.NONE;
                    XoneService.getInstance().unregisterIntentHandler(this);
                    DebugLog.i(TAG, "Cycling disabled");
                } else if (System.nanoTime() < mScanEndTimeNanos) {
                    // Before the deadline, each check restarts the scan and reports
                    // scanCycleCompleted, but the service gets no stop notice, so it sees one
                    // continuous scan until the final check.
                    if (shouldSubdivideScanCycle()) {
                        stopScanning();
                        finishScanCycle();
                        startScanning();
                    }
                    int waitTime = getScanWaitingTimeMillseconds();
                    scheduleStateCheck(waitTime);
                    DebugLog.d(TAG, "Scan end time not reached, will continue scanning");
                } else {
                    stopScanning();
                    notifyServiceOfStop();
                    finishScanCycle();
                    mState = ScanCycleState.WAITING_FOR_NEXT_CYCLE;
                    // Past the deadline the scan ends fully and the next cycle is scheduled after
                    // the between-scan pause.
                    currentBetweenScanDuration = getBetweenScanDurationMilliseconds();
                    scheduleStateCheck(currentBetweenScanDuration);
                    DebugLog.d(TAG, "Ending cycle");
                }
                break;
            case RECOVERING:
                if (!mRecoveryNeeded) {
                    mState = ScanCycleState.WAITING_FOR_NEXT_CYCLE;
                    scheduleStateCheck(0);
                    DebugLog.i(TAG, "Recovery complete");
                }
                break;
            default:
                break;
        }
    }

    private int getScanWaitingTimeMillseconds() {
        // Remaining scan time in milliseconds, clamped at zero and capped at 2000 when
        // subdividing: 5.5 s left gives 2000, and 1.2 s left gives 1200.
        int waitTime = (int) (Math.max(mScanEndTimeNanos - System.nanoTime(), 0) / 1000000L);
        if (shouldSubdivideScanCycle()) {
            ConfigManager configManager = ConfigManager.getInstance();
            int maxWaitTime = 2000;
            waitTime = Math.min(maxWaitTime, waitTime);
        }
        return waitTime;
    }

    /**
     * Only one trigger is left pending: any queued future is cancelled first. The alarm reuses the
     * same PendingIntent, so setting it replaces the previous alarm. In the foreground the alarm
     * is pushed to Long.MAX_VALUE, so only the service-thread task fires. In the background no new
     * future is queued, so only the alarm fires.
     */
    final void scheduleStateCheck(int delayMilliseconds) {
        if (mTimerCallbackFuture != null) {
            mTimerCallbackFuture.cancel(false);
        }

        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        final XoneService service = XoneService.getInstance();

        if (service.isBackground()) {
            alarmManager.set(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + delayMilliseconds, getWakeUpOperation());
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, Long.MAX_VALUE, getWakeUpOperation());
            mTimerCallbackFuture = XoneService.runOnServiceThread(new Runnable() {
                @Override
                public void run() {
                    timerCallback();
                }
            }, delayMilliseconds, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Built once and reused, so that every alarm set targets the same operation and a new one
     * replaces the last.
     */
    private PendingIntent getWakeUpOperation() {
        if (mWakeUpOperation == null) {
            Intent wakeUp = new Intent();
            wakeUp.setClassName(mContext, XoneService.class.getName());
            wakeUp.putExtra(Intents.WAKEUP_IDENTIFIER, true);
            mWakeUpOperation = PendingIntent.getService(mContext, 0, wakeUp,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        return mWakeUpOperation;
    }

    private void finishScanCycle() {
        mCallbacks.scanCycleCompleted();
    }

    private void notifyServiceOfStart() {
        XoneService service = XoneService.getInstance();
        service.bluetoothScanStarting();
    }

    private void notifyServiceOfStop() {
        XoneService service = XoneService.getInstance();
        service.bluetoothScanStopping();
    }

    @Override
    public void onResume(Activity activity) {
    }

    @Override
    public void onPause(Activity activity) {
    }


    // IntentHandler

    @Override
    public void handleIntent(Intent intent) {
        // Only intents carrying the WAKEUP_IDENTIFIER extra from getWakeUpOperation advance the
        // state machine.
        if (intent.getBooleanExtra(Intents.WAKEUP_IDENTIFIER, false)) {
            timerCallback();
        }
    }

    // ActivityLifecycleManager.Listener

    @Override
    public void didEnterForeground() {
        DebugLog.w(TAG, "Entered foreground, reset cycling");
        // The immediate check moves the pending trigger to the foreground timer. It also runs a
        // state check early, so when waiting between cycles the next scan starts right away.
        scheduleStateCheck(0);
    }

    @Override
    public void didEnterBackground() {
        DebugLog.w(TAG, "Entered background, reset cycling");
        // Rescheduling moves the pending trigger onto the alarm, which still fires while the
        // process is in the background.
        scheduleStateCheck(0);
    }

    /**
     * NONE means idle, and WAITING_FOR_NEXT_CYCLE is the pause between scans. SCANNING lasts until
     * mScanEndTimeNanos, and RECOVERING holds until the crash resolver clears mRecoveryNeeded.
     */
    private enum ScanCycleState {
        NONE,
        WAITING_FOR_NEXT_CYCLE,
        SCANNING,
        RECOVERING
    }

    /**
     * scanResultReceived may get a null reading when a beacon packet arrives with no telemetry.
     * scanCycleCompleted fires on every scan stop, including subdivided restarts.
     */
    public interface Callbacks {
        void scanResultReceived(Beacon beacon, BeaconTelemetry reading);

        void scanCycleCompleted();

        void unrecoverableStateDetected();
    }

    static final class Intents {
        /**
         * Extra key shared by the wake-up intent that getWakeUpOperation builds and the check in
         * handleIntent.
         */
        public static final String WAKEUP_IDENTIFIER = "wakeup";

        private Intents() {
        }
    }
}
