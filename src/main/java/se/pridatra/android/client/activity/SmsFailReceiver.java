/*
 * Passes a broadcast on to the setup activity's showSmsFailed, but only when its action is
 * FAILED_SEND_SMS. Other actions are ignored.
 */
package se.pridatra.android.client.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class SmsFailReceiver extends BroadcastReceiver {

	SmsFailReceiver(SetupActivity setupActivity) {
		this.setupActivity = setupActivity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("FAILED_SEND_SMS")) {
            setupActivity.showSmsFailed();
        }
    }

	final SetupActivity setupActivity;
}
