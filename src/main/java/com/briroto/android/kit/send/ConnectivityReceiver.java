/*
 * Listens for system broadcasts about network connectivity and the background-data setting, and
 * forwards each change to ConnectionStates.onNetworkChanged. The constructor registers the
 * receiver at once with the context held by SendController, so unregister must be called when the
 * receiver is no longer needed. The extras of every handled broadcast are dumped for logging
 * before they are processed.
 */
package com.briroto.android.kit.send;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.briroto.android.hal.StackTraces;
import com.briroto.android.net.Logger;

class ConnectivityReceiver
    extends BroadcastReceiver
{
    public ConnectivityReceiver()
    {
        super();

        // Hook connectivity changes
        SendController.getInstance(null).getContext().registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Two registrations with separate filters share this one receiver, and the single
        // unregisterReceiver call in unregister removes both.
        SendController.getInstance(null).getContext().registerReceiver(this, new IntentFilter(ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED));
    }


    // COMMANDS

    final void unregister()
    {
        try {
            // Android throws IllegalArgumentException when the receiver is not registered, for
            // example on a second call, so the failure is logged rather than passed on.
            SendController.getInstance(null).getContext().unregisterReceiver(this);
        }
        catch (final Exception ex) {
            Logger.logThrowable(ex, false);
        }
    }


    // CALLBACKS

    // BroadcastReceiver

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            Logger.log(2, "@@@ CONNECTIVITY_ACTION...");

            Bundle bundle = intent.getExtras();
            if (null != bundle) {
                StackTraces.dumpBundle(bundle);
            }

            NetworkInfo network = null;
            try {
                network = (NetworkInfo)intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                if (null != network) {
                    Logger.log(2, "-=- EXTRA_NETWORK_INFO -=-");
                    ConnectionStates.onNetworkChanged(network);
                }
            } catch (Exception ex) {
                Logger.logThrowable(ex, false);
            }

            // This extra is read in its own try block, so a failure on the primary network extra
            // still lets the other network be reported.
            try {
                network = (NetworkInfo)intent.getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);
                if (null != network) {
                    Logger.log(2, "-=- EXTRA_OTHER_NETWORK_INFO -=-");
                    ConnectionStates.onNetworkChanged(network);
                }
            } catch (Exception ex) {
                Logger.logThrowable(ex, false);
            }
        } else if (ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED.equals(action)) {
            Logger.log(2, "@@@ ACTION_BACKGROUND_DATA_SETTING_CHANGED...");

            Bundle bundle = intent.getExtras();
            if (null != bundle) {
                StackTraces.dumpBundle(bundle);
            }
            // This broadcast carries no network, so null is passed in place of one.
            ConnectionStates.onNetworkChanged(null);
        }
    }
}
