package com.pelvera.internal;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.pelvera.LocationContext;
import com.pelvera.XoneBluetoothListener;
import com.pelvera.XoneListener;
import com.pelvera.XoneTip;
import com.pelvera.XoneTipStyle;
import com.pelvera.internal.utilities.DebugLog;

/**
 * Implementation of most XoneManager methods.
 * This class provides the implementations of all public methods defined by {@link com.pelvera.XoneManager},
 * allowing that class to contain only small, boilerplate methods that pass their parameters to the
 * matching methods in this class.
 */
public abstract class BaseXoneManager {

    private static final String TAG = "XoneManagerBase";

    XoneService mXoneService;
    boolean mBound = false;

    private static final String XONEMANAGER_PREFERENCES_STRING = "com.pelvera.xonemanager";
    private static final String DISABLED_KEY = "DISABLED";
    private Boolean mDisabled = null;

    private AutoTipper mAutoTipper = null;

    /**
     * Records whether or not the Xone Framework can be run on the current device. Initialized so
     * that it will return false by default before being initialized.
     */
    private boolean mCanRunXoneService = false;

    /**
     * Initializes the XoneManager.
     *
     * @param context Context to initalize the XoneManager with.
     * @param apiKey  API key.
     * @param debugMode  Whether or not to show debug information in the console.
     */
    public void initImpl(Context context, String apiKey, Boolean debugMode) {
        // When the device cannot run the framework, nothing is started and no message about the
        // disabled state is logged.
        if (canRunXoneService(context)) {
            if (!isDisabled(context)) {
                startService(context, apiKey, debugMode, false);
            } else {
                Log.i(TAG, "Xone Framework has been manually disabled");
            }
        }
    }

    /**
     * A null context returns the result cached by the last non-null call, so callers without a
     * context get false until some call has checked the device.
     */
    protected boolean canRunXoneService(Context context) {
        if (context == null) {
            return mCanRunXoneService;
        }

        // Reset before the checks so a failed check can never leave an earlier true in place.
        mCanRunXoneService = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Log.i(TAG, "Device's Android OS is not compatible with the Xone Framework, Xone Framework not enabled.");
        } else if (!CapabilitiesManager.hasBLE(context)) {
            Log.i(TAG, "Device does not support BLE, Xone Framework not enabled");
        } else {
            mCanRunXoneService = true;
        }
        return mCanRunXoneService;
    }

    protected LocationContext getCurrentContextImpl() {
        return isServiceAvailable()
                ? mXoneService.getCurrentLocationContext()
                : null;
    }

    protected boolean isDisabled(Context context) {
        return (getDisabledState(context));
    }

    /**
     * Synchronized with disableImpl so the saved flag and the start or stop of the service change
     * together.
     */
    protected synchronized void enableImpl(Context context) {
        if (isDisabled(context)) {
            saveDisabledState(context, false);
            if (canRunXoneService(context)) {
                // The API key and debug mode are passed as null here; fromEnable marks this start
                // as coming from a re-enable.
                startService(context, null, null, true);
            }
        }
    }

    protected synchronized void disableImpl(Context context) {
        if (!isDisabled(context)) {
            // The flag is saved before the service is stopped, so a later initImpl will not start
            // it again.
            saveDisabledState(context, true);
            // The disable event is queued on the service thread before stopService runs.
            XoneService.runOnServiceThread(new Runnable() {
                @Override
                public void run() {
                    new TrackedEvent("disable").record();
                }
            });
            stopService(context);
        }
    }

    public void setListenerImpl(XoneListener listener) {
        // Before the service binds, the listener waits in PendingServiceData and is handed over in
        // onServiceConnected.
        if (isServiceAvailable()) mXoneService.setListener(listener);
        else PendingServiceData.listener = listener;
    }

    public void setBluetoothListenerImpl(XoneBluetoothListener bluetoothListener) {
        if (isServiceAvailable()) mXoneService.setBluetoothListener(bluetoothListener);
        else PendingServiceData.bluetoothListener = bluetoothListener;
    }

    public void showListingActivityImpl(LocationContext locationContext, Activity activity) {
        // Checked before the null arguments, since isDestroyed below needs a newer API than the
        // oldest one allowed here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Log.e(TAG, "showListingActivity called with API version " + Build.VERSION.SDK_INT + ", requires at least API " + Build.VERSION_CODES.KITKAT);
            return;
        } else if (locationContext == null || activity == null) {
            Log.e(TAG, "Null locationContext and/or activity provided to showListingActivity(), listing will not be shown");
            return;
        } else if (activity.isFinishing() || activity.isDestroyed()) {
            Log.i(TAG, "Activity is finishing or destroyed - will not show listing");
            return;
        }

        //XoneService is running and ready to show a Listing Activity
        if (isServiceAvailable()) {
            ((LocationContextImpl) locationContext).preloadListing();
            sendListingIntent(locationContext, activity);

            //XoneService is not yet running. Instead of immediately starting the Listing Activity,
            //we cache objects it will need to show the listing later once it is initialized.
        } else {
            ((LocationContextImpl) locationContext).preloadListing();
            // Only the most recent request is kept, so a second call before binding replaces the
            // first.
            PendingServiceData.locationContextForListing = (LocationContextImpl) locationContext;
            PendingServiceData.activityForListing = activity;
        }
    }

    public void enableAutoTipsImpl(Activity activity, XoneTipStyle globalStyle, XoneTip.XoneTipListener tipListener) {
        if (canRunXoneService(activity)) {
            // A null style falls back to a default built style.
            if (globalStyle == null) globalStyle = XoneTipStyle.newBuilder().build();
            if (mAutoTipper == null) {
                mAutoTipper = new AutoTipper(activity, globalStyle, tipListener);
                // The auto tipper takes the place of any XoneListener set earlier.
                setListenerImpl(mAutoTipper);
            } else {
                mAutoTipper.configure(globalStyle, tipListener);
            }
        }
    }

    protected XoneTipStyle getAutoTipStyleImpl() {
        return mAutoTipper == null ? null : mAutoTipper.getGlobalStyle();
    }

    public void configureAutoTipStyleImpl(Class<? extends Activity> activityClass, XoneTipStyle overrideStyle) {
        // Passing null reads the cached capability, so these calls do nothing at all until a
        // context-based check has returned true.
        if (canRunXoneService(null)) {
            if (mAutoTipper == null)
                throw new IllegalStateException("You must enable auto tips before configuring auto tip styles.");
            if (activityClass == null)
                throw new IllegalArgumentException("activityClass cannot be null");
            mAutoTipper.configureActivity(activityClass, overrideStyle);
        }
    }

    public void disableAutoTipsImpl(Class<? extends Activity> activityClass) {
        if (canRunXoneService(null)) {
            if (mAutoTipper == null)
                throw new IllegalStateException("You must enable auto tips before disabling activities.");
            if (activityClass == null)
                throw new IllegalArgumentException("activityClass cannot be null");
            mAutoTipper.disableActivity(activityClass);
        }
    }

    public void disableAutoTipsPackageImpl(String packageName) {
        if (canRunXoneService(null)) {
            if (mAutoTipper == null)
                throw new IllegalStateException("You must enable auto tips before disabling packages.");
            if (packageName == null)
                throw new IllegalArgumentException("pkg cannot be null");
            mAutoTipper.disablePackage(packageName);
        }
    }

    public boolean isBluetoothScanningImpl() {
        // This reads the service singleton directly, not the bound instance, so it needs the
        // service to be running.
        return XoneService.getInstance().isBluetoothScanning();
    }


    /**
     * Starts the XoneService in the background and binds to it.
     */
    private void startService(Context context, String apiKey, Boolean debugMode, boolean fromEnable) {
        // The application context is used so that the binding is not tied to the lifetime of the
        // Activity.
        Context appContext = context.getApplicationContext();
        Intent intent = new Intent(appContext, XoneService.class);
        intent.putExtra("applicationKey", apiKey);
        intent.putExtra("fromEnable", fromEnable);
        intent.putExtra("debugMode", debugMode);
        // The service is both started and bound, so it keeps running while unbound until
        // stopService is called.
        appContext.startService(intent);
        appContext.bindService(intent, connection, Context.BIND_AUTO_CREATE);

    }

    /**
     * Stops the XoneService if it has been started.
     */
    private void stopService(Context context) {
        Context appContext = context.getApplicationContext();
        if (isServiceAvailable()) {
            // The listeners are copied out before unbinding, so they are handed back on the next
            // connection.
            PendingServiceData.listener = mXoneService.getListener();
            PendingServiceData.bluetoothListener = mXoneService.getBluetoothListener();
            appContext.unbindService(connection);
            mBound = false;
        }
        // Called whether or not the service was bound, so a service that was started but not yet
        // connected is stopped too.
        appContext.stopService((new Intent(appContext, XoneService.class)));
    }


    final void sendListingIntent(LocationContext locationContext, Activity activity) {
        LocationContextImpl locationContextImpl = (LocationContextImpl) locationContext;
        // The context is cached in the service so that ListingActivity can look it up by the
        // identifier sent in the intent.
        XoneService.getInstance().cacheLocationContext(locationContextImpl);
        Intent listingActivityIntent = new Intent(XoneService.getInstance().getApplicationContext(), ListingActivity.class);
        listingActivityIntent.putExtra("contextIdentifier", locationContextImpl.getIdentifier());

        activity.startActivity(listingActivityIntent);
    }

    /**
     * Tests whether the XoneService is running and has successfully bound, which is the case when
     * it is available.
     */
    private boolean isServiceAvailable() {
        return (mXoneService != null && mBound);
    }

    /**
     * Gets the saved disabled state from shared preferences
     *
     * @param context context
     * @return true if Xone has been disabled by the app
     */
    private boolean getDisabledState(Context context) {
        // The saved flag is read once and then cached in memory; saveDisabledState keeps the cache
        // current.
        if (mDisabled == null) {
            SharedPreferences disabledPref = context.getApplicationContext().getSharedPreferences(XONEMANAGER_PREFERENCES_STRING, Context.MODE_PRIVATE);
            mDisabled = disabledPref.getBoolean(DISABLED_KEY, false);
        }
        return mDisabled;
    }

    /**
     * Saves the disabled state to shared preferences
     *
     * @param context context
     * @param state   true to disable Xone.
     */
    private void saveDisabledState(Context context, boolean state) {
        mDisabled = state;
        SharedPreferences disabledPref = context.getApplicationContext().getSharedPreferences(XONEMANAGER_PREFERENCES_STRING, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = disabledPref.edit();
        editor.putBoolean(DISABLED_KEY, state);
        // apply writes the flag in the background, and the cached value is already updated.
        editor.apply();
    }

    /**
     * A container used to cache objects for use by the XoneService until it is initialized.
     */
    static class PendingServiceData {
        static XoneListener listener;
        static XoneBluetoothListener bluetoothListener;
        static LocationContextImpl locationContextForListing;
        static Activity activityForListing;

        private PendingServiceData() {
        }

        /**
         * bluetoothListener is not cleared here, so it stays cached after a connection.
         */
        static void clear() {
            listener = null;
            locationContextForListing = null;
            activityForListing = null;
        }
    }

    /**
     * A ServiceConnection that contains the necessary callback methods for proper interaction with
     * the XoneService, and its backing XoneManager object. This defines all actions to perform when
     * the service connects and disconnects.
     */
    private ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The cast assumes the binder comes from XoneService in this same process.
            XoneService.ServiceBinder sb = (XoneService.ServiceBinder) serviceBinder;
            mXoneService = sb.getService();
            mBound = true;

            //If an XoneListener has been provided to the XoneManager, pass it to the XoneService.
            if (PendingServiceData.listener != null)
                mXoneService.setListener(PendingServiceData.listener);

            //If an XoneBluetoothListener has been provided to the XoneManager, pass it to the XoneService.
            if (PendingServiceData.bluetoothListener != null)
                mXoneService.setBluetoothListener(PendingServiceData.bluetoothListener);

            // The listing Activity saved earlier may be finishing by the time the service
            // connects; it is not checked again here.
            if (PendingServiceData.locationContextForListing != null)
                sendListingIntent(PendingServiceData.locationContextForListing, PendingServiceData.activityForListing);

            PendingServiceData.clear();
        }

        public void onServiceDisconnected(ComponentName className) {
            DebugLog.e(TAG, "XoneManager disconnected from XoneService");
            // mXoneService is kept but mBound turns false, so isServiceAvailable fails until the
            // service connects again.
            mBound = false;
        }
    };
}
