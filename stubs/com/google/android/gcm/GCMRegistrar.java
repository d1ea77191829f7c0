package com.google.android.gcm;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

/**
 * Stand-in for Google Cloud Messaging's GCMRegistrar. There is no push service behind it:
 * registering gives this device an id (the same one each time for the same device, app and
 * senders) and unregistering takes it back, each answered the way the real service answers, by a
 * REGISTRATION broadcast to this app's own receivers. The current id is kept in the app's
 * preferences by GCMBaseIntentService.
 */
public final class GCMRegistrar {
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";

    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    /** Checks that the device can use push: it needs API level 8 or later. */
    public static void a(Context context) {
        if (Build.VERSION.SDK_INT < 8) {
            throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of "
                    + Build.VERSION.SDK_INT + ")");
        }
    }

    /** Unregisters the app: its receivers are told the id is no longer valid. */
    public static void b(Context context) {
        Intent intent = new Intent(ACTION_REGISTRATION);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_UNREGISTERED, context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Releases what registration holds for the given context. The stand-in never retries, so it
     * registers no retry receiver and there is nothing to release.
     */
    public static void c(Context context) {
    }

    /** Returns the current registration id, or "" when the app is not registered. */
    public static String e(Context context) {
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    /** Registers the app for the senders; its receivers get the id for this device. */
    public static void register(Context context, String... senderIds) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String seed = androidId + "/" + context.getPackageName() + "/" + Arrays.toString(senderIds);
        Intent intent = new Intent(ACTION_REGISTRATION);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_REGISTRATION_ID,
                UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString());
        context.sendBroadcast(intent);
    }

    static void setRegistrationId(Context context, String registrationId) {
        getPreferences(context).edit().putString(PROPERTY_REG_ID, registrationId).commit();
    }

    /** Forgets the current id and returns it ("" when there was none). */
    static String clearRegistrationId(Context context) {
        String old = e(context);
        getPreferences(context).edit().remove(PROPERTY_REG_ID).commit();
        return old;
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
