package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Stand-in for Google Cloud Messaging's GCMBaseIntentService: turns the push broadcasts that
 * GCMBroadcastReceiver hands on into calls of onRegistered, onUnregistered, onMessage and the error
 * callbacks, keeping the current registration id for GCMRegistrar.
 */
public abstract class GCMBaseIntentService extends IntentService {
    private static final String TAG = "GCMBaseIntentService";

    protected GCMBaseIntentService(String senderId) {
        super("GCMIntentService-" + senderId);
    }

    static void runIntentInService(Context context, Intent intent, String className) {
        intent.setClassName(context, className);
        context.startService(intent);
    }

    @Override
    public final void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        String action = intent.getAction();
        if (GCMRegistrar.ACTION_REGISTRATION.equals(action)) {
            handleRegistration(context, intent);
        } else if (GCMRegistrar.ACTION_MESSAGE.equals(action)) {
            onMessage(context, intent);
        }
    }

    private void handleRegistration(Context context, Intent intent) {
        String registrationId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
        String unregistered = intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED);
        String error = intent.getStringExtra(GCMRegistrar.EXTRA_ERROR);
        if (registrationId != null) {
            GCMRegistrar.setRegistrationId(context, registrationId);
            onRegistered(context, registrationId);
        } else if (unregistered != null) {
            onUnregistered(context, GCMRegistrar.clearRegistrationId(context));
        } else if (GCMRegistrar.ERROR_SERVICE_NOT_AVAILABLE.equals(error) && onRecoverableError(context, error)) {
            // The stand-in schedules no retry: the next registration asks again.
            Log.w(TAG, "Registration failed (" + error + "); not retried");
        } else {
            a(error);
        }
    }

    /** Called with an error that cannot be recovered from. */
    protected abstract void a(String errorId);

    /** Called when a push message arrives; its data are the intent's extras. */
    protected abstract void onMessage(Context context, Intent intent);

    /** Called when the device got its registration id. */
    protected abstract void onRegistered(Context context, String registrationId);

    /** Called when the device was unregistered, with the id it had. */
    protected abstract void onUnregistered(Context context, String registrationId);

    /** Called with an error that a retry may mend; true to retry. */
    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }
}
