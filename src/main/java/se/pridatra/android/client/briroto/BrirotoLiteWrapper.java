package se.pridatra.android.client.briroto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.briroto.android.lite.GBrirotoLite;

/**
 * Single point of access for Briroto communication.
 */
public final class BrirotoLiteWrapper {
    /**
     * Holds the single wrapper instance. It is null until one is assigned.
     */
    private static BrirotoLiteWrapper instance = null;
    /**
     * Shared Briroto Lite handle for all callers of this wrapper. It is null until it is set.
     */
    private static GBrirotoLite liteBriroto = null;

    /**
     * Receives broadcasts for this wrapper. onReceive does nothing with the context or the intent.
     */
    public static class ServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }
}
