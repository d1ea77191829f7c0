/*
 * Refreshes the GPS settings screen when a broadcast arrives. It reads the current state and last
 * error from the NmeaGpsDriver singleton and rewrites the status text and connect button inside
 * the settings activity's layout.
 */
package se.pridatra.android.client.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.gps.ConnectionState;
import se.pridatra.android.client.gps.NmeaGpsDriver;

final class GpsStatusReceiver extends BroadcastReceiver {

	GpsStatusReceiver(SettingsGPSActivity settingsGpsActivity) {
		settingsActivity = settingsGpsActivity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
        // Views are looked up on every broadcast instead of being cached, and the lookup assumes
        // the activity's current layout contains settingsGeneralListView.
        LinearLayout v = (LinearLayout) settingsActivity.findViewById(R.id.settingsGeneralListView);

        // With no last error the suffix stays empty. Otherwise it is one space followed by the
        // error, appended after the state name.
        String extra = "";
        if (NmeaGpsDriver.getInstance().getLastError() != null) {
            extra = " " + NmeaGpsDriver.getInstance().getLastError();
        }

        TextView statusText_1 = (TextView) v.findViewById(R.id.statusText);
        statusText_1.setText(SettingsGPSActivity.getConnectionStateName() + extra);

        Button b = (Button) v.findViewById(R.id.connectButton);
        b.setText(SettingsGPSActivity.getConnectButtonLabel());
        // The button is disabled only while the driver is CONNECTING, so a connect cannot be
        // started again mid-attempt.
        if (NmeaGpsDriver.getInstance().getStatus() == ConnectionState.CONNECTING) {
            b.setEnabled(false);
        } else {
            b.setEnabled(true);
        }
    }

    final SettingsGPSActivity settingsActivity;

}
