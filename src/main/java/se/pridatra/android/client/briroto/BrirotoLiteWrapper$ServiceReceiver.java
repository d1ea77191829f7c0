package se.pridatra.android.client.briroto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives broadcasts for this wrapper. onReceive does nothing with the context or the intent.
 */
public class BrirotoLiteWrapper$ServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
    }
}
