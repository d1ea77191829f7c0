/*
 * Logs telephony events for diagnostics. On construction it reads the current data connection
 * state and subscribes to data connection, data activity, call state and service state changes
 * through the TelephonyManager of SendController's context. Each callback only writes a readable
 * line using the ConnectionStates name helpers, and unregister passes LISTEN_NONE to stop all of
 * them.
 */
package com.briroto.android.kit.send;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.briroto.android.net.Logger;

class TelephonyStateListener
    extends PhoneStateListener    
{
    public TelephonyStateListener()
    {
        super();

        // Get current data connection state
        try {
            TelephonyManager tm = (TelephonyManager)SendController.getInstance(null).getContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                Logger.log(2, "@@@ DATA CONNECTION STATE INITIAL: " + ConnectionStates.dataStateName(tm.getDataState()));
                // The four LISTEN flags are OR-ed into one mask, so a single listen call
                // subscribes to every event logged below.
                tm.listen(this, TelephonyManager.LISTEN_DATA_CONNECTION_STATE | TelephonyManager.LISTEN_DATA_ACTIVITY | TelephonyManager.LISTEN_CALL_STATE | TelephonyManager.LISTEN_SERVICE_STATE);
            }
        } catch(Exception ex) {
            // A failure here is logged, and the listener stays unsubscribed instead of
            // construction being aborted.
            Logger.logThrowable(ex, false);
        }
    }


    // COMMANDS

    final void unregister()
    {
        try {
            TelephonyManager tm = (TelephonyManager)SendController.getInstance(null).getContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                // LISTEN_NONE drops every subscription the constructor made for this listener.
                tm.listen(this, TelephonyManager.LISTEN_NONE);
            }
        }
        catch(final Exception ex) {
            Logger.logThrowable(ex, false);
        }
    }


    // CALLBACKS

    // PhoneStateListener

    @Override
    public void onDataConnectionStateChanged(int state)
    {
        Logger.log(2, "@@@ DATA CONNECTION STATE CHANGED: " + ConnectionStates.dataStateName(state));
    }

    /**
     * This overload also receives the network type, which is named through
     * ConnectionStates.networkTypeName.
     */
    @Override
    public void onDataConnectionStateChanged(int state, int networkType)
    {
        Logger.log(2, "@@@ DATA CONNECTION STATE CHANGED: " + ConnectionStates.dataStateName(state) + " (" + ConnectionStates.networkTypeName(networkType) + ")");
    }

    @Override
    public void onDataActivity(int direction)
    {
        Logger.log(2, "@@@ DATA ACTIVITY CHANGED: " + ConnectionStates.dataActivityName(direction));
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber)
    {
        Logger.log(2, "@@@ CALL STATE CHANGED: " + ConnectionStates.callStateName(state) + ", " + incomingNumber);
    }

    @Override
    public void onServiceStateChanged(ServiceState serviceState)
    {
        // A null ServiceState logs an empty state name.
        Logger.log(2, "@@@ SERVICE STATE CHANGED: " + (serviceState != null ? ConnectionStates.serviceStateName(serviceState.getState()) : ""));
    }
}
