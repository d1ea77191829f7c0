/*
 * Keeps a process-wide record of the last Bluetooth on or off state in private shared preferences
 * and tells registered listeners when it changes. init must run first, since updateBluetoothState
 * ignores every call until then. On init it reads the default adapter's current state and reports
 * it, so a change made while the process was not running is still noticed. Each reported on or off
 * records a tracked event, calls each listener, and only then stores the new state. Transitional
 * states are neither reported nor stored.
 */
package com.pelvera.internal;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;

import com.pelvera.internal.utilities.DebugLog;

import java.util.HashSet;
import java.util.Set;

class BluetoothStateMonitor {
    private static final String TAG = "BluetoothStateMonitor";
    private static final String BLUETOOTH_STATE_PREFERENCES_KEY = "bluetoothState";
    private static final String BLUETOOTH_STATE_MONITOR_PREFERENCES_STRING =
            "com.pelvera.internal.BluetoothStateMonitor";

    /**
     * Set by init; until then there is no preference store to read or write.
     */
    private boolean mInitialized;
    private SharedPreferences mPreferenceStore;
    /**
     * A set, so adding the same listener twice still notifies it only once.
     */
    private Set<Listener> mListeners;

    BluetoothStateMonitor() {
        mInitialized = false;
        mPreferenceStore = null;
        mListeners = new HashSet<>();
    }

    public static BluetoothStateMonitor getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void init(Context context) {
        mPreferenceStore = context.getSharedPreferences(BLUETOOTH_STATE_MONITOR_PREFERENCES_STRING, Context.MODE_PRIVATE);
        mInitialized = true;
        checkBluetoothState();
    }

    private void checkBluetoothState() {
        // report the current state at startup
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return;
        }
        int bluetoothState = adapter.getState();
        updateBluetoothState(bluetoothState);
    }

    public void updateBluetoothState(int newState) {
        if (!mInitialized) {
            return;
        }
        // The stored state survives restarts, so a repeated or startup report of the same state
        // records no second event and calls no listener.
        if (hasLastState() && (newState == getLastState())) {
            DebugLog.i(TAG, "Skipping bluetooth state reporting, as the state as not changed");
            return;
        }
        switch (newState) {
            case BluetoothAdapter.STATE_ON:
                DebugLog.i(TAG, "Reporting bluetooth on");
                new TrackedEvent("bluetoothOn").record();
                for (Listener listener : mListeners) {
                    listener.bluetoothTurnedOn();
                }
                setLastState(newState);
                break;
            case BluetoothAdapter.STATE_OFF:
                DebugLog.i(TAG, "Reporting bluetooth off");
                new TrackedEvent("bluetoothOff").record();
                for (Listener listener : mListeners) {
                    listener.bluetoothTurnedOff();
                }
                setLastState(newState);
                break;
            // Don't care about transition states
            case BluetoothAdapter.STATE_TURNING_OFF:
            case BluetoothAdapter.STATE_TURNING_ON:
            default:
                break;
        }
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }
    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    /**
     * False when nothing is stored yet, because the default of 0 is not STATE_ON.
     */
    public boolean isBluetoothOn() {
        return getLastState() == BluetoothAdapter.STATE_ON;
    }

    private boolean hasLastState() {
        return mPreferenceStore.contains(BLUETOOTH_STATE_PREFERENCES_KEY);
    }

    private int getLastState() {
        return mPreferenceStore.getInt(BLUETOOTH_STATE_PREFERENCES_KEY, 0);
    }

    private void setLastState(int newState) {
        mPreferenceStore.edit().putInt(BLUETOOTH_STATE_PREFERENCES_KEY, newState).apply();
    }

    public interface Listener {
        void bluetoothTurnedOn();
        void bluetoothTurnedOff();
    }

    /**
     * The instance is created only when getInstance first loads this holder class.
     */
    private static class SingletonHolder {
        public static final BluetoothStateMonitor INSTANCE = new BluetoothStateMonitor();
        private SingletonHolder() { }
    }
}
