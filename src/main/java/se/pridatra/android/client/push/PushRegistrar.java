/*
 * Sends push registration changes to the server and keeps the current id in the "PUSH_PREFS"
 * preferences under "deviceRegistrationID", where C2DMReceiver reads it when unregistering. Server
 * responses and errors reach this class but are not acted on.
 */
package se.pridatra.android.client.push;

import android.content.Context;
import android.content.SharedPreferences;

import se.pridatra.core.request.ResponseListener;
import se.pridatra.core.request.ServerRequest;

public final class PushRegistrar implements ResponseListener {

	/**
	 * Register deviceId
	 */
	public static void register(Context context, String registrationId) {
		(new Thread(new RegistrationRunnable(registrationId))).start();

		// store deviceId so it can be used when unregistering
        SharedPreferences settings = context.getSharedPreferences("PUSH_PREFS", Context.MODE_PRIVATE);
        // The id is stored without waiting for the background request, so it is saved even if the
        // server call fails.
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("deviceRegistrationID", registrationId);
        editor.commit();
	}

    /**
     * Unregister deviceId
     */
	public static void unregister(Context context, String deviceid) {
		// The request passes false for unregistering, and the stored id is removed afterwards
		// whatever the outcome.
		ServerRequest.createPushRegistration(new PushRegistrar(), deviceid, false);

		// safe to remove stored info about deviceid
		SharedPreferences settings = context.getSharedPreferences("PUSH_PREFS", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.remove("deviceRegistrationID");
		editor.commit();
	}

	public final void onRequestError(ServerRequest request, int requestType, byte errorCode, Object userData) { }

	public final void onResultReceived(ServerRequest request, int requestType, Object result) { }
}
