package com.pelvera.internal;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Telephony;

import java.util.List;

/**
 * Given a particular capability, indicates whether or not we should enable the functionality
 * that leverages it
 *
 */
@TargetApi(19) // Telephony.Sms.getDefaultSmsPackage requires KitKat
public class CapabilitiesManager {
    private static final String DEBUGGING_VERSION_NAME = "source";

    /**
     * Can photos be taken on this device?
     *
     * @param context the current context
     * @return true if photos can be taken, false if not
     */
    public static boolean canTakePhoto(Context context) {
        final PackageManager packageManager = context.getPackageManager();

        return packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    /**
     * Does this device have Bluetooth LE capabilities, even if it is turned off?
     * This does no permissions checks.
     *
     * @param context the current context
     * @return true if BLE capabilities exist
     */
    public static boolean hasBLE(Context context) {
        // Debug mode reports BLE present without querying the device.
        return getDebugMode() || context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * Is BLE enabled on the device?
     * This does no permissions checks.
     *
     * @param context the current context
     * @return true if BLE capabilities exist and are enabled
     */
    public static boolean bleEnabled(Context context) {
        boolean bleEnabled = false;
        if (getDebugMode()) {
            bleEnabled = true;
        }
        else if (hasBLE(context)) {
            final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            final BluetoothAdapter btAdapter = bluetoothManager.getAdapter();
            // A null adapter counts as disabled.
            bleEnabled = btAdapter != null && btAdapter.isEnabled();
        }
        return bleEnabled;
    }

    /**
     * Can we initiate phone calls on this device?
     *
     * @param context the current context
     * @return true if we can initiate phone calls on this device, false if not
     */
    public static boolean canMakePhoneCall(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /**
     * Is there an application on this device that will respond to an intent for sending
     * messages to Facebook?
     *
     * @param context the current context
     * @return true if we have a Facebook intent handler, false if not
     */
    public static boolean hasFacebook(Context context) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");

        // Matches by substring, so any handler whose activity name or task affinity contains
        // "com.facebook" counts.
        return canHandleIntentForPackage(context, intent, "com.facebook");
    }

    /**
     * Is there an application on this device that will respond to an intent for sending
     * messages to Twitter?
     *
     * @param context the current context
     * @return true if we have a Twitter intent handler, false if not
     */
    public static boolean hasTwitter(Context context) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");

        return canHandleIntentForPackage(context, intent, "com.twitter");
    }

    /**
     * Is there an application on this device that will respond to an intent for sending
     * messages to Instagram?
     *
     * @param context the current context
     * @return true if we have an Instagram intent handler, false if not
     */
    public static boolean hasInstagram(Context context) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        // Instagram is probed with an image type, unlike the text probes for the other services.
        intent.setType("image/*");

        return canHandleIntentForPackage(context, intent, "com.instagram");
    }

    /**
     * Is there an application on this device that will respond to an intent for sending
     * SMS messages?
     *
     * @param context the current context
     * @return true if we have an SMS intent handler, false if not
     */
    public static boolean canSendTextMessage(Context context) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // Matches handlers by the default SMS package name, or by the fallback name when no
        // default is set.
        return canHandleIntentForPackage(context, intent, getSmsPackageName(context));
    }

    /**
     * Do we have app permissions to write contacts?
     *
     * @param context the current context
     * @return true if we can write contacts, false if not
     */
    public static boolean hasContactsPermission(Context context) {
        // During an IPC call this also accepts a permission held by the calling process, not only
        // by this app.
        return context.checkCallingOrSelfPermission(Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Provided that the serving website declares us as a handler, can we consume PkPass coupons
     * on this device?
     *
     * @param context the current context
     * @return true if we can handle PkPass coupons, false if not
     */
    public static boolean canConsumePkPass(Context context) {
        final PackageManager packageManager = context.getPackageManager();
        final Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.parse("https://test.com/test.pkpass"), "application/pkpass");

        List<ResolveInfo> list = packageManager.queryIntentActivities(i, 0);
        // Any activity resolving ACTION_VIEW for this URI and the pkpass MIME type counts. An
        // empty list means no handler.
        return list.size() > 0;
    }

    /**
     * Returns the name of the app which is set as device default for sending sms
     *
     * @param context the current context
     * @return the name of an SMS app on this phone
     */
    public static String getSmsPackageName(Context context) {
        // This can be null when no default SMS app is set, hence the fallback below.
        String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(context);

        if (defaultSmsPackageName != null) {
            return defaultSmsPackageName;
        }
        return "com.android.mms"; // as a fallback
    }

    /**
     * Are we running a debug version of the app?
     *
     * @return true if we are running a debug version
     */
    public static boolean getDebugMode() {
        // "1.1.6" is the version name of this build
        return "1.1.6".equals(DEBUGGING_VERSION_NAME);
    }

    /**
     * Determines whether any intent from a given shareIntent can be handled on a package with
     * applicationName in its name
     * This relies on ActivityInfo.taskAffinity as well as the activity name
     *
     * @param context the current context
     * @param shareIntent the intent to send
     * @param packageNamePart what we expect the agent package to be like
     * @return true if a matching handler exists
     */
    private static boolean canHandleIntentForPackage(Context context, Intent shareIntent, String packageNamePart) {
        final PackageManager manager = context.getPackageManager();
        final List<ResolveInfo> resolveInfos = manager.queryIntentActivities(shareIntent, 0);

        for(ResolveInfo resolveInfo : resolveInfos) {
            if (resolveInfo != null && resolveInfo.activityInfo != null) {
                ActivityInfo activityInfo = resolveInfo.activityInfo;

                // Either the activity name or its task affinity may match. Null fields are skipped
                // rather than treated as non-matching errors.
                if ((activityInfo.name != null && activityInfo.name.contains(packageNamePart)) ||
                        (activityInfo.taskAffinity != null && activityInfo.taskAffinity.contains(packageNamePart)))
                    return true;
            }
        }

        return false;
    }
}
