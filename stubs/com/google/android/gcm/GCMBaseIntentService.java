package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for Google Cloud Messaging's GCMBaseIntentService: turns the push broadcasts that
 * GCMBroadcastReceiver hands on into calls of onMessage (a RECEIVE broadcast) and, for the
 * registrar's REGISTRATION answers, onRegistered and onUnregistered, keeping the current
 * registration id for GCMRegistrar. The registrar sends no errors, so a and onRecoverableError are
 * not called.
 */
public abstract class GCMBaseIntentService extends IntentService {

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
        String registrationId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
        if (GCMRegistrar.ACTION_MESSAGE.equals(intent.getAction())) {
            onMessage(context, intent);
        } else if (registrationId != null) {
            GCMRegistrar.setRegistrationId(context, registrationId);
            onRegistered(context, registrationId);
        } else if (intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED) != null) {
            onUnregistered(context, GCMRegistrar.clearRegistrationId(context));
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
