package com.pelvera;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.pelvera.internal.BaseXoneManager;

/**
 * XoneManager is the entry point of the Xone SDK in the current application process.
 *
 * Clients of the SDK should call the init method, for example in the onCreate of
 * their main Activity.
 *
 * ```java
 *     @Override
 *     protected void onCreate(@Nullable Bundle savedInstanceState) {
 *         super.onCreate(savedInstanceState);
 *         XoneManager.init(getApplicationContext(), APPLICATION_KEY);
 *     }
 * ```
 */
public final class XoneManager extends BaseXoneManager {
    // ===============================================================
    // Constructors
    // ===============================================================
    XoneManager() {
    }

    /**
     * Get the current context of the device.
     * @return the current context of the device as an {@link LocationContext}
     */
    public static LocationContext getCurrentContext() {
        return getInstance().getCurrentContextImpl();
    }

    /**
     * Initialise the context manager. The initialisation is posted to the main thread.
     * @param context the context from which to initialise the context manager
     * @param applicationKey the key of the application
     */
    public static void init(final Context context, String applicationKey) {
        // Copied into a final local so the posted Runnable can capture it; the call returns before
        // initialisation has run, so calls made straight after init on the main thread see the
        // state from before it.
        final String aApplicationKey = applicationKey;
        // The posted Runnable runs on the main thread even when init is called from a background
        // thread, so initImpl is only ever run there.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                getInstance().initImpl(context, aApplicationKey, false);
            }
        });
    }

    /**
     * Set a listener to receive notifications about events via callbacks.
     * The listener is registered on the main thread.
     *
     * @param listener the notification listener.
     */
    public static void setListener(XoneListener listener) {
        // The listener is registered only when the main looper runs this Runnable, so events
        // raised before then do not reach it.
        final XoneListener aListener = listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                getInstance().setListenerImpl(aListener);
            }
        });
    }

    /**
     * Set to receive event callbacks from the Xone Bluetooth scanner.
     * The listener is registered on the main thread.
     *
     * @param listener the bluetooth listener to receive the callbacks.
     */
    public static void setBluetoothListener(XoneBluetoothListener listener) {
        // Captured as a final local for the posted Runnable; as with setListener, registration is
        // deferred to the main thread.
        final XoneBluetoothListener aListener = listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                getInstance().setBluetoothListenerImpl(aListener);
            }
        });
    }

    // ===============================================================
    // Panel APIs
    // ===============================================================
    public static void showListingActivity(final LocationContext locationContext, final Activity activity) {
        // Both arguments are captured and used later on the main thread, so the activity is held
        // by the Runnable until it runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                getInstance().showListingActivityImpl(locationContext, activity);
            }
        });
    }

    // ===============================================================
    // AutoTip APIs
    // ===============================================================
    /**
     * Indicate that automatic tips should be displayed in this Activity.
     *
     * @param activity the Activity in which to show automatic tips
     * @param tipStyle the XoneTipStyle to use for the automatic tips.
     */
    public static void enableAutoTips(Activity activity, XoneTipStyle tipStyle) {
        // A null listener means no willShow or didHide callbacks for the automatic tips.
        XoneManager.enableAutoTips(activity, tipStyle, null);
    }

    /**
     * Indicate that automatic tips should be displayed in this Activity.
     *
     * You can implement the XoneTipListener if you want a callback when the Tip
     * will be shown (before the tip is shown) or after the Tip has been hidden.
     *
     * @param activity the Activity in which to show automatic tips
     * @param tipStyle the XoneTipStyle to use for the automatic tips.
     * @param listener the tip listener for all tips automatically created
     */
    public static void enableAutoTips(final Activity activity, final XoneTipStyle tipStyle, final XoneTip.XoneTipListener listener) {
        // Posted rather than run directly, so auto tips are enabled only after the current
        // main-thread work finishes.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                getInstance().enableAutoTipsImpl(activity, tipStyle, listener);
            }
        });
    }

    /**
     * Configure the automatic XoneTipStyle in an Activity
     * @param klass the class of the activity to style
     * @param tipStyle the tip style to use
     */
    public static void configureAutoTipStyle(final Class<? extends Activity> klass, final XoneTipStyle tipStyle) {
        // Deferred to the main thread like the other configuration calls, so getAutoTipStyle
        // called right after may still return the earlier style.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                getInstance().configureAutoTipStyleImpl(klass, tipStyle);
            }
        });
    }

    /**
     * Get the currently set XoneTipStyle for automatic tips.
     */
    public static XoneTipStyle getAutoTipStyle() {
        // Runs on the calling thread without posting, so it may not reflect configure calls still
        // queued on the main thread.
        return getInstance().getAutoTipStyleImpl();
    }

    /**
     * Configure an Activity to never show automatic XoneTips.
     * @param klass the class of the activity
     */
    public static void disableAutoTips(final Class<? extends Activity> klass) {
        // Posted to the main thread, so the exclusion takes effect only once the looper reaches
        // it.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                getInstance().disableAutoTipsImpl(klass);
            }
        });
    }

    /**
     * Configure activities in a package to never show automatic XoneTips.
     * @param packgeStart the start of a package to match - e.g. com.pelvera.myapp
     */
    public static void disableAutoTipsPackage(final String packgeStart) {
        // The prefix is passed on as given; matching is done by disableAutoTipsPackageImpl.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                getInstance().disableAutoTipsPackageImpl(packgeStart);
            }
        });
    }

    // ===============================================================
    // App methods
    // ===============================================================
    public static boolean isBluetoothScanning() {
        // Runs synchronously on the calling thread, unlike the configuration calls above.
        return getInstance().isBluetoothScanningImpl();
    }

    /**
     * Disable Xone.
     * @param applicationContext The application context.
     */
    public static void disable(Context applicationContext) {
        // Runs synchronously, so it is not ordered with any init or listener calls still queued on
        // the main thread.
        getInstance().disableImpl(applicationContext);
    }

    /**
     * Enable Xone.
     * @param applicationContext The application context.
     */
    public static void enable(Context applicationContext) {
        // Runs synchronously on the calling thread; see disable for ordering with posted calls.
        getInstance().enableImpl(applicationContext);
    }

    /**
     * Check whether Xone is currently enabled.
     * @param applicationContext The application context.
     * @return Whether Xone is currently enabled.
     */
    public static boolean isEnabled(Context applicationContext) {
        // Enabled is reported as the negation of isDisabled.
        return !getInstance().isDisabled(applicationContext);
    }

    /**
     * Helper to check whether Xone is supported on the device.
     * @param applicationContext The application context.
     * @return Whether Xone is supported on the device or not
     */
    public static boolean isSupported(Context applicationContext) {
        return getInstance().canRunXoneService(applicationContext);
    }

    // ===============================================================
    // Internal classes
    // ===============================================================
    /**
     * Singleton holder
     */
    /*package*/ static class SingletonHolder {
        /*package*/ static XoneManager INSTANCE = new XoneManager();

        /**
         * Private so the holder is never instantiated; it exists only to hold INSTANCE.
         */
        private SingletonHolder() {
        }
    }

    /**
     * Get the singleton
     * @return the context manager;
     */
    /*package*/ static XoneManager getInstance() {
        // INSTANCE is created when SingletonHolder is first loaded, which the JVM makes
        // thread-safe without locking.
        return SingletonHolder.INSTANCE;
    }

    private static final String TAG = "XoneManager";
}
