package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for Google Cloud Messaging's GCMBroadcastReceiver: hands each push broadcast (a
 * pushed message or the registrar's registration answer) to the app's intent service, whose class
 * a subclass may name.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        GCMBaseIntentService.runIntentInService(context, intent, getGCMIntentServiceClassName(context));
    }

    /** The intent service that handles the broadcasts: by default GCMIntentService in the app's package. */
    protected String getGCMIntentServiceClassName(Context context) {
        return context.getPackageName() + ".GCMIntentService";
    }
}
