package se.pridatra.android.client.push;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

/**
 * Receive push notifications from Google servers
 */
public class PushBroadcastReceiver extends GCMBroadcastReceiver {

	/**
	 * The returned class name must match GCMIntentService's package and class, or messages reach
	 * no service.
	 */
	@Override
	protected final String getGCMIntentServiceClassName(Context context) {
		// Message processing is handled by GCMIntentService
        return "se.pridatra.android.client.push.GCMIntentService";
	}
}
