package com.pelvera.internal;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;

import com.pelvera.XoneBluetoothListener;
import com.pelvera.XoneListener;
import com.pelvera.internal.utilities.DebugLog;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * The framework's background service. Started and bound by {@link BaseXoneManager}, it loads the
 * saved config, starts the location context manager (beacon and location tracking) and passes its
 * enter and exit events to the listener. Alarm wake-ups and location fixes reach it as intents,
 * which it hands to the registered {@link IntentHandler}s.
 *
 * All tracking state is changed on one background thread, the service thread, through
 * {@link #runOnServiceThread(Runnable)}.
 */
public class XoneService extends Service {
    private static final String TAG = "XoneService";
    private static final String PREFERENCES = "com.pelvera.xoneservice";
    private static final String APPLICATION_KEY = "applicationKey";

    private static ScheduledExecutorService sServiceThread;
    /**
     * The most recently created service; it stays set after the service is destroyed, with
     * isStopped() true, so late tasks on the service thread still find it.
     */
    private static volatile XoneService sInstance;

    private final IBinder mBinder = new ServiceBinder();
    private final Set<IntentHandler> mIntentHandlers = new CopyOnWriteArraySet<>();
    private LocationContextManager mLocationContextManager;
    private volatile XoneListener mListener;
    private volatile XoneBluetoothListener mBluetoothListener;
    private volatile boolean mStopped;
    private boolean mStarted;
    private volatile boolean mBluetoothScanning;

    public static XoneService getInstance() {
        return sInstance;
    }

    public static ScheduledFuture<?> runOnServiceThread(Runnable runnable) {
        return runOnServiceThread(runnable, 0, TimeUnit.MILLISECONDS);
    }

    /**
     * Runs the task on the service thread after the delay. A task that throws is logged, and the
     * thread goes on with the next one.
     */
    public static synchronized ScheduledFuture<?> runOnServiceThread(final Runnable runnable, long delay, TimeUnit unit) {
        if (sServiceThread == null) {
            sServiceThread = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "XoneService");
                    thread.setDaemon(true);
                    return thread;
                }
            });
        }
        return sServiceThread.schedule(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } catch (RuntimeException e) {
                    DebugLog.e(TAG, "Task failed on the service thread", e);
                }
            }
        }, delay, unit);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mStopped = false;
        sInstance = this;
    }

    /**
     * The first intent starts tracking; later ones (alarm wake-ups, location fixes) go to the
     * intent handlers.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        runOnServiceThread(new Runnable() {
            @Override
            public void run() {
                if (mStopped) {
                    return;
                }
                if (!mStarted) {
                    startTracking(intent);
                } else if (intent != null) {
                    for (IntentHandler handler : mIntentHandlers) {
                        handler.handleIntent(intent);
                    }
                }
            }
        });
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        mStopped = true;
        runOnServiceThread(new Runnable() {
            @Override
            public void run() {
                if (mLocationContextManager != null) {
                    mLocationContextManager.stop();
                    mLocationContextManager = null;
                }
            }
        });
        super.onDestroy();
    }

    /**
     * The application key comes from the start intent, or when it has none (a re-enable, a restart
     * by the system) from the one saved by an earlier start.
     */
    final void startTracking(Intent intent) {
        mStarted = true;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String applicationKey = intent != null ? intent.getStringExtra("applicationKey") : null;
        if (applicationKey != null) {
            preferences.edit().putString(APPLICATION_KEY, applicationKey).apply();
        } else {
            applicationKey = preferences.getString(APPLICATION_KEY, null);
        }
        Mothership.getInstance().setApplicationKey(applicationKey);
        Mothership.getInstance().setDebugMode(intent != null && Boolean.TRUE.equals(intent.getSerializableExtra("debugMode")));

        ConfigManagerHelper.loadConfigManagerFromDisk();
        if (intent != null && intent.getBooleanExtra("fromEnable", false)) {
            new TrackedEvent("enable").record();
        }

        // The service is started from an activity, so the application starts in the foreground.
        ActivityLifecycleManager.getInstance().init(getApplication(), true);
        BluetoothStateMonitor.getInstance().init(this);

        mLocationContextManager = new LocationContextManager();
        mLocationContextManager.setCallbacks(new LocationContextManager.LocationContextManagerCallbacks() {
            @Override
            public void didEnter(LocationContextImpl locationContext) {
                DebugLog.i(TAG, "Entered " + locationContext.getLocationName());
                locationContext.listenForUpdates();
                XoneListener listener = mListener;
                if (listener != null) {
                    listener.onEnteredXoneLocation(locationContext);
                }
            }

            @Override
            public void didExit(LocationContextImpl locationContext) {
                DebugLog.i(TAG, "Exited " + locationContext.getLocationName());
                locationContext.stopUpdates();
                locationContext.cleanupListing();
                XoneListener listener = mListener;
                if (listener != null) {
                    listener.onExitedXoneLocation(locationContext);
                }
            }
        });
        mLocationContextManager.start();
    }

    public boolean isStopped() {
        return mStopped;
    }

    /**
     * @return true while no activity of the application is in the foreground
     */
    public boolean isBackground() {
        return !ActivityLifecycleManager.getInstance().mForeground;
    }

    public void registerIntentHandler(IntentHandler handler) {
        mIntentHandlers.add(handler);
    }

    public void unregisterIntentHandler(IntentHandler handler) {
        mIntentHandlers.remove(handler);
    }

    public void setListener(XoneListener listener) {
        mListener = listener;
    }

    public XoneListener getListener() {
        return mListener;
    }

    public void setBluetoothListener(XoneBluetoothListener bluetoothListener) {
        mBluetoothListener = bluetoothListener;
    }

    public XoneBluetoothListener getBluetoothListener() {
        return mBluetoothListener;
    }

    public LocationContextImpl getCurrentLocationContext() {
        LocationContextManager manager = mLocationContextManager;
        return manager != null ? manager.getCurrentLocationContext() : null;
    }

    /**
     * @return the context cached under the identifier, or null for a null or unknown identifier
     */
    public LocationContextImpl getLocationContext(String identifier) {
        LocationContextManager manager = mLocationContextManager;
        return (identifier != null && manager != null) ? manager.getCachedLocationContext(identifier) : null;
    }

    public void cacheLocationContext(LocationContextImpl locationContext) {
        LocationContextManager manager = mLocationContextManager;
        if (manager != null) {
            manager.cacheLocationContext(locationContext);
        }
    }

    /**
     * Records the first showing of a tip for the context; later showings of the same context are
     * not recorded again.
     */
    void stockTipShown(LocationContextImpl locationContext) {
        if (!locationContext.hasRecordedTipShown()) {
            locationContext.recordedTipShown();
            new TrackedEvent("tipShown").addParam("venueId", locationContext.getIdentifier()).record();
        }
    }

    void stockTipHidden() {
        new TrackedEvent("tipHidden").record();
    }

    void stockTipDismissedByUser(LocationContextImpl locationContext) {
        new TrackedEvent("tipDismissed").addParam("venueId", locationContext.getIdentifier()).record();
    }

    public boolean isBluetoothScanning() {
        return mBluetoothScanning;
    }

    void bluetoothScanStarting() {
        mBluetoothScanning = true;
        XoneBluetoothListener listener = mBluetoothListener;
        if (listener != null) {
            listener.onBluetoothScanStarted();
        }
    }

    void bluetoothScanStopping() {
        mBluetoothScanning = false;
        XoneBluetoothListener listener = mBluetoothListener;
        if (listener != null) {
            listener.onBluetoothScanStopped();
        }
    }

    /**
     * The binder handed to {@link BaseXoneManager}, which runs in the same process.
     */
    public class ServiceBinder extends Binder {
        public XoneService getService() {
            return XoneService.this;
        }
    }
}
