/*
 * Handles GCM callbacks for the push client. Registration and unregistration pass the device id
 * straight to PushRegistrar. Each message's extras are read into a subject, a message and four
 * optional fields for NotificationHelper, which builds the tap intent and shows the notification.
 * A notification and a Flurry event are produced only when both subject and message are present.
 */
package se.pridatra.android.client.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {

    public GCMIntentService() {
        super("");
    }

    /**
     * Called on error
     */
    @Override
    protected final void a(String errorId) {
        Log.e("GCMIntentService", "Error in push handling, errorId: " + errorId);
    }

    /**
     * Called when a new push message arrives
     */
    @Override
    protected final void onMessage(Context context, Intent intent) {
    	Log.d("GCMIntentService", "onmessage: " + intent.toString());
    	Bundle extras = intent.getExtras();
    	// This logs extras before the null check below; a message with no extras logs "null"
    	// and is then skipped.
    	Log.d("GCMIntentService", String.valueOf(extras));
        if (extras != null) {
            Log.d("GCMIntentService", extras.toString());
            String subject = (String) extras.get("subject");
            String message = (String) extras.get("message");

            String bigTitle = (String) extras.get("bigTitle");
            String longText = (String) extras.get("longText");
            String imageUrl = (String) extras.get("imageUrl");
            String summaryText = (String) extras.get("summaryText");
            
            // The tap intent is built from the same extras before the subject and message check,
            // so their "type" and "category" keys decide where a tap leads.
            Intent notificationIntent = NotificationHelper.buildIntent(context, extras);

            if (subject != null && message != null) {
                // Any of the four optional fields may be null; with neither long text nor an image
                // the notification stays plain.
                NotificationHelper.showNotification(context, subject, message, bigTitle, longText, imageUrl, summaryText, notificationIntent);
                FlurryAgent.logEvent("Generating push notification");
            }
        }
    }

    /**
     * Called on regisration
     */
    @Override
    protected final void onRegistered(Context context, String deviceId) {
        PushRegistrar.register(context, deviceId);
    }

    /**
     * Called on unregisration
     */
    @Override
    protected final void onUnregistered(Context context, String deviceId) {
        // Unlike the C2DM path, the id comes from the library callback rather than from stored
        // preferences.
        PushRegistrar.unregister(context, deviceId);
    }

    /**
     * Called when a error occurs, override for recovery
     */
    @Override
    protected final boolean onRecoverableError(Context context, String errorId) {
        return super.onRecoverableError(context, errorId);
    }
}
