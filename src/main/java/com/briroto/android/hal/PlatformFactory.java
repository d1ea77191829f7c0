package com.briroto.android.hal;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import com.briroto.android.core.GDrawable;
import com.briroto.android.core.PlaceCollection;
import com.briroto.android.core.ShareOptions;
import com.briroto.android.core.TaskScheduler;
import com.briroto.android.core.TrackingController;
import com.briroto.android.net.LoginTask;

public class PlatformFactory
{
    public static PlatformContext createContentLoader(Context context)
    {
        // Each factory method below returns a new instance of the platform class on every call.
        return new ManifestValidator(context);
    }

    /**
     * Must be called on a thread with a Looper; the dispatcher is bound to the calling thread.
     */
    public static TaskScheduler createDispatcher()
    {
        return new UiThreadDispatcher();
    }

    public static Lock createLock()
    {
        return new MutexLock();
    }

    public static WakeLock createSemaphore()
    {
        return new SemaphoreImpl();
    }

    public static Thread newLowPriorityThread(Runnable r)
    {
        Thread thread = new Thread(r);
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
    }

    public static SensorService createTimer(Runnable r, long timeout, TaskScheduler scheduler)
    {
        return new TimedTask(r, timeout, scheduler);
    }

    public static CookieStore createKeychain(Context context, String name)
    {
        // The name argument is ignored; all keychains share one preferences file.
        return new KeychainStore(context);
    }

    public static Preferences createPreferences(Context context, String name)
    {
        // The name argument is ignored.
        return new SharedPreferencesStore(context);
    }

    public static FileStore createDatabase(Context context, String name, boolean noBackup)
    {
        //  Open the cache.
        return FileCache.openExisting(context, name, noBackup, false);
    }

    public static FileStore createPersistentDatabase(Context context, String name, boolean noBackup)
    {
        //  Open the cache.
        return FileCache.openExistingOrNull(context, name, noBackup, true);
    }

    public static GDrawable createEmptyDrawable()
    {
        //  Create an empty drawable.
        return new ImageDrawable();
    }

    public static GDrawable createDrawable(BitmapDrawable d)
    {
        return new ImageDrawable(d);
    }

    public static GDrawable createDrawable(String filename, int rotation)
    {
        return new ImageDrawable(filename, rotation);
    }

    public static HttpConnection createConnection()
    {
        return new HttpConnectionImpl();
    }

    public static TrackingController createTrackingController(Context context)
    {
        return new TrackingControllerImpl(context);
    }

    public static PlaceCollection createPlaceCollection(Context context)
    {
        return new ProximityManager(context);
    }

    public static ShareOptions createShareOptions(int type)
    {
        return TrackingControllerImpl.createSettings(type);
    }

    public static BatteryMonitor createBatteryMonitor(Context context)
    {
        return new BatteryProvider(context);
    }

    public static RequestSender createRequestSender(Context context)
    {
        return new SmsSender(context);
    }

    public static Scheduler createScheduler(Context context)
    {
        return new SmsInboxWatcher(context);
    }

    public static LocationProvider createStorage()
    {
        return new ServiceWrapper();
    }

    public static LayerSource createLayerSource(Context context)
    {
        return new ContactPhotoProvider(context);
    }

    public static ItemSource createItemSource(Context context)
    {
        return new NoopProvider(context);
    }

    public static LoginTask createLoginTask(Context context, TaskScheduler scheduler, String code)
    {
        return new AuthSession(context, scheduler, code);
    }
}
