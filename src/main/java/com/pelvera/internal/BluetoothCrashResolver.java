package com.pelvera.internal;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.pelvera.internal.utilities.DebugLog;
import com.pelvera.internal.utilities.Json;
import com.pelvera.internal.utilities.SerializationException;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Detects likely Bluetooth stack crashes and drives recovery through a discovery cycle
 */
@TargetApi(18)
class BluetoothCrashResolver {
    /**
     * Persisted set of distinct device addresses seen in scans; it is kept across restarts so the
     * crash-risk count keeps growing until a recovery clears it.
     */
    private static final String TAG = "BluetoothCrashResolver";
    private static final String DISTINCT_BLUETOOTH_ADDRESSES_FILE = "CrashResolver.txt";

    private boolean mCrashReported;
    boolean mRecoveryInProgress;

    ScheduledFuture<?> mCancelTimeoutFuture;
    private Set<String> mDistinctBluetoothAddresses;

    long mLastBluetoothOffTime;
    long mLastBluetoothTurningOnTime;

    private long mLastStateSaveTime;
    private boolean mStateHasChanged;

    private Callbacks mCallbacks;

    private Context mContext;

    private Queue<Long> mPreviousCrashNanoTimes;
    private DiskManager mDiskManager;

    public BluetoothCrashResolver(Context context) {
        mLastBluetoothOffTime = 0;
        mLastBluetoothTurningOnTime = 0;
        mLastStateSaveTime = 0;
        mContext  = null;
        // The application context is kept because the receiver registered in start() is bound to
        // it.
        mContext  = context.getApplicationContext();
        mDiskManager = new DiskManager();
        mDistinctBluetoothAddresses = new HashSet<>();
        mPreviousCrashNanoTimes = new ArrayDeque<>();
        // Runs after the address set is created, because loadState keeps that empty set when the
        // file is missing, corrupt or holds no addresses, and then logs its size.
        loadState();
    }


    /**
     * Start listening for Bluetooth changes to attempt to detect a Bluetooth crash
     */
    public void start(Callbacks callbacks) {
        // start() must run before any detection or recovery, because crashDetectedOrImminent and
        // completeRecovery call mCallbacks.
        mCallbacks = callbacks;
        final IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

        mContext.registerReceiver(receiver, filter);
    }

    /**
     * Record a Bluetooth MAC address encountered during a scan so we can detect a Bluetooth crash
     *
     * @param btDevice the device seen during the scan
     */
    @TargetApi(18)
    public void notifyScannedDevice(BluetoothDevice btDevice) {
        final String address = btDevice.getAddress();
        // Set.add is true only for a new address, so repeat sightings neither mark the state dirty
        // nor trigger a save.
        if (mDistinctBluetoothAddresses.add(address)) {
            mStateHasChanged = true;
            DebugLog.i(TAG, "Distinct Bluetooth devices seen: " + mDistinctBluetoothAddresses.size());
        }
        // The check runs on every sighting, including repeats. Repeat reports are suppressed by
        // mCrashReported inside crashDetectedOrImminent.
        if ((mDistinctBluetoothAddresses.size() > getCrashRiskDeviceCount()) && !mRecoveryInProgress) {
            DebugLog.e(TAG, "Large number of Bluetooth devices detected, recovery needed: " + mDistinctBluetoothAddresses.size());
            crashDetectedOrImminent();
        }
        saveStateIfNeeded();
    }

    /**
     * Run a Bluetooth discovery cycle to recover from a Bluetooth crash
     */
    public void startRecovery() {
        // Cleared even when recovery is already running, so the next detection after this call can
        // report again.
        mCrashReported = false;
        if (mRecoveryInProgress) {
            DebugLog.e(TAG, "startRecovery() called while recovery was already in progress");
            return;
        }
        final BluetoothManager bluetoothManager = (BluetoothManager) mContext.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            DebugLog.e(TAG, "bluetoothManager is null, abandoning recovery");
            completeRecovery(false);
            return;
        }

        final BluetoothAdapter adapter = bluetoothManager.getAdapter();
        DebugLog.w(TAG, "Recovery attempt started");
        // Set before discovery starts. From here on completeRecovery acts, so each abandon path
        // below clears the flag and calls recoveryComplete without clearing the addresses.
        mRecoveryInProgress = true;

        // Recovery runs a discovery cycle; reuse a discovery that is already running
        boolean discoveryStarted;
        // A discovery that is already running is reused instead of starting a second one.
        final boolean recoveryHasAlreadyStartedTheWorkaroundDiscovery = adapter.isDiscovering();

        if (recoveryHasAlreadyStartedTheWorkaroundDiscovery) {
            discoveryStarted = true;
        } else {
            discoveryStarted = adapter.startDiscovery();
        }

        // If we aren't even able to initiate discovery, skip recovery
        if (!discoveryStarted) {
            DebugLog.w(TAG, "Can't start discovery.  Is Bluetooth turned on?  Abandoning recovery");
            completeRecovery(false);
            return;
        }

        // After letting discovery run, cancel it. The resulting DISCOVERY_FINISHED broadcast
        // completes recovery in onReceive(); if it doesn't arrive in time, recovery is forced complete.
        XoneService.runOnServiceThread(new Runnable() {
            @Override
            public void run() {
                // Discovery may already have ended, and the DISCOVERY_FINISHED broadcast may have
                // completed recovery. completeRecovery is then a no-op because of its flag guard.
                if (!adapter.isDiscovering()) {
                    DebugLog.w(TAG, "Discovery cancelled already");
                    completeRecovery(true);
                } else {
                    DebugLog.i(TAG, "Cancelling discovery");
                    adapter.cancelDiscovery();
                    // Stored so the DISCOVERY_FINISHED handler can cancel this timeout once the
                    // broadcast arrives.
                    mCancelTimeoutFuture = XoneService.runOnServiceThread(new Runnable() {
                        @Override
                        public void run() {
                            // This is a no-op when the broadcast already completed recovery first.
                            if (mRecoveryInProgress) {
                                DebugLog.e(TAG, "Did not receive discovery cancellation event in time, forcing recovery complete");
                                completeRecovery(true);
                            } // else, all is good.
                        }
                    }, ConfigManager.getInstance().timeToWaitForDiscoveryCancelMilliseconds, TimeUnit.MILLISECONDS);
                }
            }
        }, ConfigManager.getInstance().timeToLetDiscoveryRunMilliseconds, TimeUnit.MILLISECONDS);
    }

    /**
     * Recovery is completed
     *
     * @param resetDistinctBluetoothAddresses true if the distinct MAC addresses should be cleared
     */
    final void completeRecovery(boolean resetDistinctBluetoothAddresses) {
        // Idempotent: only the first call per recovery clears the addresses and invokes
        // recoveryComplete. Later calls from the timeout or the broadcast do nothing.
        if (mRecoveryInProgress) {
            if (resetDistinctBluetoothAddresses) {
                mDistinctBluetoothAddresses.clear();
                mStateHasChanged = true;
                saveState(); // We bypass saveStateIfNeeded because we want this to happen immediately.
            }
            mRecoveryInProgress = false;
            mCallbacks.recoveryComplete();
        }
    }

    /**
     * Act on a crash detection or warning
     */
    final void crashDetectedOrImminent() {
        // Reports at most once until startRecovery clears mCrashReported, and never while a
        // recovery is running.
        if (!mCrashReported && !mRecoveryInProgress) {
            // drop crash times that fall outside the tracking window
            long currentNanos = System.nanoTime();
            // Sliding window on the monotonic nanoTime clock. The L suffix keeps the
            // multiplication in long; for example, 3600 s gives 3,600,000,000,000 ns.
            while ((mPreviousCrashNanoTimes.peek() != null) &&
                    ((currentNanos - mPreviousCrashNanoTimes.peek()) >= (ConfigManager.getInstance().unrecoverableStateWindowSeconds * 1000000000L))) {
                mPreviousCrashNanoTimes.remove();
            }
            mPreviousCrashNanoTimes.add(currentNanos);
            DebugLog.i(TAG, "Bluetooth has crashed " + mPreviousCrashNanoTimes.size() + " times in the last " + ConfigManager.getInstance().unrecoverableStateWindowSeconds + " seconds");

            // Too many crashes within the tracking window means Bluetooth is likely beyond recovery
            if (mPreviousCrashNanoTimes.size() >= ConfigManager.getInstance().unrecoverableStateCrashCount) {
                mCallbacks.unrecoverableStateDetected();
            }
            mCrashReported = true;
            mCallbacks.recoveryNeeded();
        }
    }

    private int getCrashRiskDeviceCount() {
        // For example, 2000 and 500 give 1500, so the 1501st distinct address triggers recovery.
        // This leaves room for addresses a recovery discovery adds.
        return ConfigManager.getInstance().maxMacCount - ConfigManager.getInstance().postDiscoveryEstimatedMacCount;
    }

    private void saveStateIfNeeded() {
        // Saves only when something changed and strictly more than the minimum interval has passed
        // since the last successful save.
        if (mStateHasChanged && (System.currentTimeMillis() - mLastStateSaveTime) >  ConfigManager.getInstance().minTimeBetweenSaveStatesMilliseconds) {
            saveState();
        }
    }

    private void saveState() {
        try {
            // Cleared before writing, so after a failed write nothing is saved again until another
            // new address arrives.
            mStateHasChanged = false;
            final BluetoothCrashResolverState state = new BluetoothCrashResolverState();
            // The live set is serialized, not a copy.
            state.distinctBluetoothAddresses = mDistinctBluetoothAddresses;
            final String serializedData = Json.serialize(state).toString();
            mDiskManager.writeFile(mDiskManager.getApplicationFile(DISTINCT_BLUETOOTH_ADDRESSES_FILE), serializedData);
            mLastStateSaveTime = new Date().getTime();
        } catch (SerializationException|IOException e) {
            DebugLog.e(TAG, "Error writing BluetoothCrashResolver state to disk", e);
        }
    }

    private void loadState() {
        try {
            final String serializedData = mDiskManager.readFile(mDiskManager.getApplicationFile(DISTINCT_BLUETOOTH_ADDRESSES_FILE));
            final JSONObject jsonBluetoothCrashResolverState = new JSONObject(serializedData);
            final BluetoothCrashResolverState state = Json.deserialize(BluetoothCrashResolverState.class, jsonBluetoothCrashResolverState);
            // A file whose address field is null leaves the empty set in place.
            if (state.distinctBluetoothAddresses != null) {
                mDistinctBluetoothAddresses = state.distinctBluetoothAddresses;
            }
        } catch (IOException|SerializationException|JSONException e) {
            DebugLog.w(TAG, "BluetoothCrashResolver file does not exist or is corrupted - will not load MAC addresses from disk");
        }
        DebugLog.w(TAG, "Initialized BluetoothCrashResolver with " + mDistinctBluetoothAddresses.size() + " existing MAC addresses");
    }

    /**
     * Receiver for the Bluetooth callback events we listen to
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            // Broadcast handling is moved onto the service thread, where the scheduled recovery
            // tasks also run.
            XoneService.runOnServiceThread(new Runnable() {
                @Override
                public void run() {
                    String action = intent.getAction();
                    if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                        if (mRecoveryInProgress) {
                            DebugLog.d(TAG, "Bluetooth discovery finished");
                            if (mCancelTimeoutFuture != null) {
                                mCancelTimeoutFuture.cancel(false); // false: allow already running tasks to complete.
                            }
                            completeRecovery(true);
                        }
                    }
                    if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
                        if (mRecoveryInProgress) {
                            DebugLog.d(TAG, "Bluetooth discovery started");
                        }
                    }

                    if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                        // A missing extra yields BluetoothDevice.ERROR, which falls into the
                        // default branch.
                        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothDevice.ERROR);
                        switch(state) {
                            case BluetoothAdapter.STATE_TURNING_ON:
                                mLastBluetoothTurningOnTime = new Date().getTime();
                                break;

                            case BluetoothAdapter.STATE_ON:
                                // An ON state too quickly after turning off is treated as a crash
                                long timeBetweenOffAndNowMilliseconds = mLastBluetoothTurningOnTime - mLastBluetoothOffTime;
                                if (timeBetweenOffAndNowMilliseconds < ConfigManager.getInstance().suspiciouslyShortBluetoothOffIntervalMilliseconds) {
                                    crashDetectedOrImminent();
                                }
                                break;

                            case BluetoothAdapter.STATE_OFF: {
                                mLastBluetoothOffTime = System.currentTimeMillis();
                                break;
                            }

                            default:
                                // Other states are ignored
                                break;
                        }
                    }
                }
            });
        }
    };

    /**
     * This interface will be called when bluetooth crashes
     */
    public interface Callbacks {
        /**
         * Bluetooth crash detected, recovery from the application layer is needed
         */
        void recoveryNeeded();

        /**
         * Recovery from a Bluetooth crash is done
         */
        void recoveryComplete();

        /**
         * The Bluetooth system has entered a state from which recovery using our standard methods is not possible
         */
        void unrecoverableStateDetected();
    }

    /**
     * Wrapper used only as the JSON shape of the persisted address file.
     */
    static class BluetoothCrashResolverState {
        @SuppressWarnings("unused")
        public Set<String> distinctBluetoothAddresses; // Must be public for serialization
    }
}
