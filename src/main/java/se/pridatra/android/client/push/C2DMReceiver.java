/*
 * Bridges C2DM callbacks to the shared push code. A new registration id goes to
 * PushRegistrar.register, which sends it to the server and stores it. On unregistration the stored
 * id is read back from the "PUSH_PREFS" preferences and passed to PushRegistrar.unregister.
 * Incoming messages become notifications through NotificationHelper.
 */
package se.pridatra.android.client.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.android.c2dm.C2DMBaseReceiver;

public class C2DMReceiver extends C2DMBaseReceiver {

	public C2DMReceiver() {
		super("YOUR_C2DM_SENDER_ID");
	}

	/**
	 * Called from parent class on registration
	 */
	@Override
	public final void onRegistered(Context context, String registration) {
		PushRegistrar.register(context, registration);
	}

	/**
	 * Called from parent class on unregistration
	 */
	@Override
	public final void onUnregistered(Context context) {
		// This callback receives no id, so it reads the one PushRegistrar.register saved; that
		// value is null if no registration was stored.
		SharedPreferences settings = context.getSharedPreferences("PUSH_PREFS", Context.MODE_PRIVATE);
		String deviceid = settings.getString("deviceRegistrationID", null);
		PushRegistrar.unregister(context, deviceid);
	}

	/**
	 * Called from parent class on error
	 */
	@Override
	public final void a(String errorId) {
		Log.e("C2DMReceiver", "Error in push handling, errorId: " + errorId);
	}

	/**
	 * Called when a new C2DM message arrives
	 */
	@Override
	public final void onMessage(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
        if (extras != null) {
            String subject = (String) extras.get("subject");
            String message = (String) extras.get("message");

            Intent notificationIntent = NotificationHelper.buildIntent(context, extras);

            if (subject != null && message != null) {
                // The expanded-style arguments are all null here, so C2DM messages always show as
                // plain title-and-text notifications.
                NotificationHelper.showNotification(context, subject, message, null, null, null, null, notificationIntent);
            }
        }
	}
}
