package com.google.android.c2dm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the older push library's (C2DM) C2DMBaseReceiver: an intent service that turns the
 * push broadcasts it is started with (registration answers and messages) into calls of
 * onRegistered, onUnregistered, onMessage and the error callback.
 */
public abstract class C2DMBaseReceiver extends IntentService {
    private static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    private static final String ACTION_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";

    public C2DMBaseReceiver(String senderId) {
        super(senderId);
    }

    @Override
    public final void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        if (ACTION_REGISTRATION.equals(intent.getAction())) {
            String registrationId = intent.getStringExtra("registration_id");
            if (intent.getStringExtra("unregistered") != null) {
                onUnregistered(context);
            } else if (registrationId != null) {
                onRegistered(context, registrationId);
            } else {
                a(intent.getStringExtra("error"));
            }
        } else if (ACTION_MESSAGE.equals(intent.getAction())) {
            onMessage(context, intent);
        }
    }

    /** Called on an error in push handling. */
    public abstract void a(String errorId);

    /** Called when a push message arrives; its data are the intent's extras. */
    public abstract void onMessage(Context context, Intent intent);

    /** Called when the device got its registration id. */
    public abstract void onRegistered(Context context, String registrationId);

    /** Called when the device was unregistered. */
    public abstract void onUnregistered(Context context);
}
