/*
 * Turns BLE scan results into enter and exit events for one listener, keeping a map of beacons
 * currently inside with their timing and merged telemetry. start must run first: it creates the
 * maps, registers a battery receiver, builds a scan cycler for the API level and starts cycling
 * only when Bluetooth is on and the configuration does not set Bluetooth to "off". Bluetooth and
 * configuration changes later start or stop cycling, and stopping exits every tracked beacon.
 * After each scan cycle, beacons unseen for longer than the configured threshold are exited.
 * Battery level and plug state are served to the cycler through BeaconTrackingState.
 */
package com.pelvera.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.util.Log;

import com.pelvera.internal.utilities.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BeaconTracker implements BeaconTrackingState, BluetoothStateMonitor.Listener, ConfigManager.ConfigListener {
    private static final String TAG = "BeaconTracker";

    private Context mContext;
    private Listener mListener;
    private BroadcastReceiver mPowerStatusReceiver;
    private BleScanCycler mBleScanCycler;

    /**
     * Set true only at the end of start and false by stop; scan and config callbacks return early
     * while it is false.
     */
    boolean mEnabled;
    private boolean mDeviceEnabled;
    private boolean mBluetoothEnabled;

    /**
     * Both maps hold the same keys, since enterBeacon adds to both and exitBeacon removes from
     * both.
     */
    Map<Beacon, BeaconStatus> mBeaconToStatus;
    Map<Beacon, BeaconTelemetry> mBeaconToTelemetry;
    int mDeviceBatteryLevel;
    boolean mDevicePluggedIn;

    public interface Listener {
        void enteredBeacon(Beacon beacon, BeaconTelemetry telemetry);

        void exitedBeacon(Beacon beacon, BeaconTelemetry telemetry);
    }

    public BeaconTracker(Context context, Listener listener) {
        mContext = context;
        mListener = listener;
        // Defaults used until the first battery broadcast arrives.
        mDeviceBatteryLevel = 100;
        mDevicePluggedIn = false;
    }

    public void start(UUID proximityUUID) {
        mBeaconToStatus = new HashMap<>();
        mBeaconToTelemetry = new HashMap<>();

        mPowerStatusReceiver = getPowerStatusReceiver();
        mContext.registerReceiver(mPowerStatusReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        mBleScanCycler = getScanCycler(proximityUUID);

        mBluetoothEnabled = BluetoothStateMonitor.getInstance().isBluetoothOn();
        mDeviceEnabled = getDeviceEnabled();

        if (!mDeviceEnabled) {
            Log.w(TAG, "Xone BLE disabled for device");
            new TrackedEvent("deviceBleDisable").record();
        }

        // The config listener is never removed in stop, so onChange returns at once on a stopped
        // tracker.
        ConfigManager.getInstance().addListener(this);
        BluetoothStateMonitor.getInstance().addListener(this);

        if (mBluetoothEnabled && mDeviceEnabled) {
            startCycling();
        }
        mEnabled = true;
    }

    public void stop() {
        // A second call does nothing, so the stop from unrecoverableStateDetected cannot
        // unregister the receiver twice.
        if (mEnabled) {
            BluetoothStateMonitor.getInstance().removeListener(this);
            // Runs before the cycler and status map are nulled, because stopCycling needs both to
            // exit the remaining beacons.
            stopCycling();
            mBleScanCycler = null;
            mContext.unregisterReceiver(mPowerStatusReceiver);
            mPowerStatusReceiver = null;
            mBeaconToStatus = null;
            mEnabled = false;
        }
    }

    ///////////// Implementation of ConfigListener

    /**
     * Starts or stops cycling in response to a configuration change.
     */
    @Override
    public void onChange(ConfigManager config, ConfigManager mostRecentConfig) {
        if (!mEnabled) return;
        boolean deviceEnabled = getDeviceEnabled();
        if (deviceEnabled != mDeviceEnabled) {
            Log.w(TAG, "Xone Bluetooth device specific enabled has changed: " + deviceEnabled);
            mDeviceEnabled = deviceEnabled;

            String eventName = mDeviceEnabled ? "deviceBleEnable" : "deviceBleDisable";
            new TrackedEvent(eventName).record();

            // With Bluetooth off, cycling is already stopped by bluetoothTurnedOff, so only the
            // Bluetooth-on cases act.
            if (mDeviceEnabled && mBluetoothEnabled) {
                startCycling();
            } else if (!mDeviceEnabled && mBluetoothEnabled) {
                stopCycling();
            }
        }
    }

    ///////////// Implementation of BluetoothStateMonitor.Listener

    /**
     * Starts cycling when Bluetooth comes on and the device is enabled.
     */
    @Override
    public void bluetoothTurnedOn() {
        DebugLog.w(TAG, "BT turned on, starting cycling");
        mBluetoothEnabled = true;
        if (mDeviceEnabled) {
            mBleScanCycler.startCycling();
        }
    }

    @Override
    public void bluetoothTurnedOff() {
        DebugLog.w(TAG, "BT turned off, stopping cycling");
        // When the device is disabled, cycling is already stopped, so there is nothing to stop or
        // exit here.
        if (mDeviceEnabled) {
            stopCycling();
        }
        mBluetoothEnabled = false;
    }

    ///////////// Implementation of BeaconTrackingState

    @Override
    public int getPower() {
        return mDeviceBatteryLevel;
    }

    @Override
    public boolean getPluggedIn() {
        return mDevicePluggedIn;
    }

    @Override
    public Map<Beacon, BeaconStatus> getBeaconsInside() {
        return mBeaconToStatus;
    }

    ///////////// manage cycling based on BT and device enabled status

    /**
     * Starts scan cycling
     */
    private void startCycling() {
        mBleScanCycler.startCycling();
    }

    /**
     * Stops cycling and exits all beacons still in the beacon to status map
     */
    private void stopCycling() {
        mBleScanCycler.stopCycling();

        // The keys are copied because exitBeacon removes entries, and removing while iterating the
        // map itself would throw ConcurrentModificationException.
        ArrayList<Beacon> beacons = new ArrayList<>(mBeaconToStatus.keySet());
        for (Beacon beacon : beacons) {
            exitBeacon(beacon);
        }
    }

    ///////////// device level state

    private BroadcastReceiver getPowerStatusReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int rawLevel = intent.getIntExtra("level", -1);
                int scale = intent.getIntExtra("scale", 100);
                if (rawLevel != -1) {
                    // battery level as a percentage
                    mDeviceBatteryLevel = (rawLevel * 100 / scale);
                }

                // A value of 0 means running on battery; a missing extra gives -1 and so counts as
                // plugged in.
                mDevicePluggedIn = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) != 0;
            }
        };
    }

    ///////////// scan cycling

    private BleScanCycler getScanCycler(UUID proximityUUID) {
        BleScanCycler.Callbacks callbacks = new BleScanCycler.Callbacks() {
            @Override
            public void scanResultReceived(Beacon beacon, BeaconTelemetry telemetry) {
                if (!mEnabled) return;
                // The first sighting enters the beacon; later sightings refresh its last-seen time
                // and merge only the non-null telemetry fields.
                if (!mBeaconToStatus.containsKey(beacon)) {
                    enterBeacon(beacon, telemetry);
                } else {
                    mBeaconToStatus.get(beacon).setLastSeenTimeNanos(System.nanoTime());
                    mBeaconToTelemetry.get(beacon).update(telemetry);
                }
            }

            @Override
            public void scanCycleCompleted() {
                // ignored once tracking has stopped
                if (!mEnabled) return;
                reportExitedBeacons();
            }


            @Override
            public void unrecoverableStateDetected() {
                DebugLog.e(TAG, "Bluetooth crashing excessively, disabling beacon tracking");
                new TrackedEvent("excessiveBluetoothCrashing").record();

                stop();
            }
        };

        // Lollipop and later get LollipopBleScanCycler, earlier versions KitKatBleScanCycler; both
        // receive this tracker as their BeaconTrackingState.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new LollipopBleScanCycler(mContext, proximityUUID, this, callbacks);
        } else {
            return new KitKatBleScanCycler(mContext, proximityUUID, this, callbacks);
        }
    }

    public boolean getDeviceEnabled() {
        // Only the exact value "off" disables tracking; any other value enables it.
        return !ConfigManager.getInstance().bluetoothEnabled.equals("off");
    }

    /////////// beacon enter/exit events

    final void reportExitedBeacons() {
        // Exits are collected first and applied after the loop so the map is not changed while it
        // is iterated.
        List<Beacon> exitedBeacons = new ArrayList<>();
        for (Map.Entry<Beacon, BeaconStatus> entry : mBeaconToStatus.entrySet()) {
            BeaconStatus status = entry.getValue();
            // Strictly greater than the threshold: with 30 seconds, a beacon last seen 31 seconds
            // ago exits, one seen exactly 30 seconds ago stays.
            if (System.nanoTime() - status.getLastSeenTimeNanos() > ConfigManager.getInstance().beaconExitThresholdSeconds * 1000000000L) {
                exitedBeacons.add(entry.getKey());
            }
        }

        for (Beacon beacon : exitedBeacons) {
            exitBeacon(beacon);
        }
    }

    final void enterBeacon(Beacon beacon, BeaconTelemetry telemetry) {
        // Entry and last-seen times both start at now, so getSecondsInside is 0 until the next
        // sighting.
        BeaconStatus status = new BeaconStatus(System.nanoTime());
        mBeaconToStatus.put(beacon, status);
        mBeaconToTelemetry.put(beacon, telemetry);

        if (mListener != null) {
            // The listener gets the stored telemetry object, which later sightings keep updating
            // in place.
            mListener.enteredBeacon(beacon, mBeaconToTelemetry.get(beacon));
        }
    }

    private void exitBeacon(Beacon beacon) {
        if (mListener != null) {
            // The listener is told before removal so the beacon's telemetry can still be passed to
            // it.
            mListener.exitedBeacon(beacon, mBeaconToTelemetry.get(beacon));
        }
        mBeaconToTelemetry.remove(beacon);
        mBeaconToStatus.remove(beacon);
    }
}
