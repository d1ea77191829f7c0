/*
 * Sets up crash reporting when the process starts. initCore builds the platform services and the
 * core, then publishes locale, device and telephony details as Java system properties. Static
 * flags hold the platform checks and the push registration state, and registerPush and
 * unregisterPush keep pushRegistered in step. onConfigurationChanged reapplies the language when
 * the system locale changes, but only if Core.getInstance does not throw a RuntimeException.
 * onTerminate closes the file storage that initCore opened.
 */
package se.pridatra.android.client;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;
import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.gps.Core;
import se.pridatra.gps.Palette;
import se.pridatra.gps.UserSettings;
import se.pridatra.model.PoiCategory;
import se.pridatra.model.Report;
import se.pridatra.palette.api.AppServices;
import se.pridatra.util.ByteStore;
import se.pridatra.android.client.activity.StartupTask;
import se.pridatra.android.client.platform.CalendarFactory;
import se.pridatra.android.client.platform.BitmapCodec;
import se.pridatra.android.client.platform.AndroidLogger;
import se.pridatra.android.client.platform.SoundPlayer;
import se.pridatra.android.client.platform.AndroidNetwork;
import se.pridatra.android.client.platform.FileStorage;
import se.pridatra.android.client.platform.LocationTracker;
import se.pridatra.android.client.platform.ResourceTextProvider;
import se.pridatra.android.client.platform.TrigTable;
import se.pridatra.android.client.debug.AppConfig;
import se.pridatra.android.client.debug.DebugSettings;
import se.pridatra.android.client.debug.crashreport.ExternalStorageSender;
import se.pridatra.android.client.util.NotificationQueue;

/**
 * Reports are sent as JSON by HTTP PUT and carry only the listed fields. onCreate replaces the
 * sender, and the HttpSender it builds takes its method and format from this configuration.
 */
@ReportsCrashes(
        httpMethod = HttpSender.Method.PUT, reportType = HttpSender.Type.JSON,
        formKey = "", formUri = "http://localhost:5984/acra-app/_design/acra-storage/_update/report",
        formUriBasicAuthLogin = "ACRA_LOGIN",
        formUriBasicAuthPassword = "ACRA_PASSWORD",
        customReportContent = {
                ReportField.REPORT_ID,
                ReportField.APP_VERSION_CODE,
                ReportField.APP_VERSION_NAME,
                ReportField.PACKAGE_NAME,
                ReportField.FILE_PATH,
                ReportField.PHONE_MODEL,
                ReportField.BRAND,
                ReportField.PRODUCT,
                ReportField.ANDROID_VERSION,
                ReportField.BUILD,
                ReportField.TOTAL_MEM_SIZE,
                ReportField.AVAILABLE_MEM_SIZE,
                ReportField.CUSTOM_DATA,
                ReportField.IS_SILENT,
                ReportField.STACK_TRACE,
                ReportField.STACK_TRACE,
                ReportField.CRASH_CONFIGURATION,
                ReportField.DISPLAY,
                ReportField.USER_COMMENT,
                ReportField.USER_EMAIL,
                ReportField.USER_APP_START_DATE,
                ReportField.USER_CRASH_DATE,
                ReportField.DUMPSYS_MEMINFO,
                ReportField.LOGCAT,
                ReportField.INSTALLATION_ID,
                ReportField.DEVICE_FEATURES,
                ReportField.ENVIRONMENT,
                ReportField.SETTINGS_SYSTEM,
                ReportField.SETTINGS_SECURE,
                ReportField.SETTINGS_GLOBAL
        }
)
public class Application extends android.app.Application {

    // Shared with ClientErrorReporter: retryCount goes up on each code 68 error that passes its
    // 30-second check. That check, and the one for code 61, compare the current time with the two
    // timestamps.
    public static int retryCount = 0;
    public static long lastReportTimeA = 0;
    public static long lastReportTimeB = 0;

    // Computed once when the class loads. If reading os.name throws, the failure is only logged
    // and the flag stays false.
    public static final boolean isQnx = detectQnx();

    private static boolean detectQnx() {
        boolean rv = false;
        try {
            rv = "qnx".equals(System.getProperty("os.name"));
        } catch (Exception e) {
            Log.e("BlackBerry10", "QNX OS check failed");
        }
        return rv;
    }

    // Same pattern: true only when Build.DEVICE equals the checked name, and false after any
    // exception.
    public static final boolean isJolla = detectJolla();

    private static boolean detectJolla() {
        boolean rv = false;
        try {
            rv = "alien_jolla_bionic".equals(Build.DEVICE);
        } catch (Exception e) {
            Log.e("Jolla", "Jolla check failed");
        }
        return rv;
    }


    // appContext is filled in onCreate, so getAppContext returns null before then.
    public static boolean pushRegistered = false;
    public static boolean fallbackEnabled = false;
    public static Context appContext;

    public Core core = null;
    private String currentLocale = null;
    // Startup task that activities register through setCurrentActivity; it is held by the
    // application object rather than by any one activity.
    private StartupTask currentActivity = null;
    // Assigned inside the AppServices.init call in initCore and closed in onTerminate.
    private FileStorage storage = null;


    public final StartupTask getCurrentActivity() {
        return this.currentActivity;
    }

    public final void setCurrentActivity(StartupTask activity) {
        this.currentActivity = activity;
    }

    public static Context getAppContext() {
        return appContext;
    }

    // Acts only when UserSettings reports day mode. The ID stored under deviceRegistrationID in
    // PUSH_PREFS is compared with regId. A new registration is requested and pushRegistered set
    // when nothing is stored or the two differ; otherwise the flag is cleared. An exception is
    // only logged and leaves the flag as it was. The method is synchronized on the class, as
    // unregisterPush is, so the two never run at once.
    public static synchronized void registerPush(Context context) {
        try {
            if (UserSettings.getInstance().isDayMode()) {
                SharedPreferences prefs = context.getSharedPreferences("PUSH_PREFS", Context.MODE_PRIVATE);
                String mDeviceRegistrationID = prefs.getString("deviceRegistrationID", null);

                com.google.android.gcm.GCMRegistrar.a(context);
                // Get GCM registration id
                final String regId = com.google.android.gcm.GCMRegistrar.e(context);
                if (mDeviceRegistrationID == null || !mDeviceRegistrationID.equals(regId)) {
                    com.google.android.gcm.GCMRegistrar.register(context, "YOUR_GCM_SENDER_ID");
                    pushRegistered = true;
                } else {
                    pushRegistered = false;
                }
            }
        } catch (Exception e) {
            Log.e("Application", "Failed to register for push", e);
        }
    }

    public static boolean isSupportedDevice() {
        // Unsupported only when isQnx is set and the build ID begins with 10.0 or 10.1.; a build
        // ID of 10.2.1, or any device with isQnx false, counts as supported.
        if (isQnx && (Build.ID.startsWith("10.0") || Build.ID.startsWith("10.1."))) {
            return false;
        }
        return true;
    }

    public static synchronized void unregisterPush(Context context) {
        try {
            // pushRegistered is cleared only if this call returns normally; after an exception the
            // flag keeps its value and the error is logged.
            com.google.android.gcm.GCMRegistrar.b(context);
            pushRegistered = false;
        } catch (Exception e) {
            Log.e("Application", "Failed to unregister push", e);
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // A RuntimeException from Core.getInstance is taken to mean the core is not running, and
        // the language update is then skipped entirely.
        boolean coreStarted = true;
        try {
            Core.getInstance();
        } catch (RuntimeException ex) {
            coreStarted = false;
        }

        if (coreStarted) {
            // Acts only when no locale was recorded yet or the locale string differs, ignoring
            // case. A change from en_US to sv_SE triggers the update, while en_us to en_US does
            // not; a change that keeps the locale, such as rotation, passes through untouched.
            if (currentLocale == null || (currentLocale != null && !currentLocale.equalsIgnoreCase(getResources().getConfiguration().locale.toString()))) {
                AppServices.logger.log("Application We are changing language, Current language: " + UserSettings.getInstance().getLanguage().name);
                // The cache is cleared and microedition.locale updated before getLanguage is read
                // again for sessionInfo, so that lookup runs after the new locale is in place.
                UserSettings.getInstance().languageCache = null;
                currentLocale = getResources().getConfiguration().locale.toString();
                if (currentLocale != null) {
                    System.setProperty("microedition.locale", currentLocale);
                }
                Core.getInstance().sessionInfo.setConfig(UserSettings.getInstance().getLanguage());
                AppServices.logger.log("Application We are changing language, New language: " + UserSettings.getInstance().getLanguage().name);
                Report.initNames();

                // After a language change, the isQnx case passes the device serial to
                // network.showMessage; every other device calls network.reportError.
                if (isQnx) {
                    String serial = Build.SERIAL;
                    Core.getInstance().network.showMessage(serial);
                } else {
                    Core.getInstance().network.reportError();
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored first so that getAppContext already works for code run during the rest of
        // startup.
        appContext = getApplicationContext();
        // With false, the XML defaults are applied only if defaults were never set before, so
        // debug preferences changed later are not reset on each launch.
        PreferenceManager.setDefaultValues(this, R.xml.debug_preferences,  false);
        // ACRA.init comes before getConfig and getErrorReporter are used. Logcat capture is then
        // limited to the last 200 lines, in threadtime format.
        ACRA.init(this);
        ACRA.getConfig().setLogcatArguments(new String[]{"-t", "200", "-v", "threadtime"});

        // The debug file-crash setting picks the sender: ExternalStorageSender, or an HttpSender
        // built from the annotation's method and report type with null as its third argument.
        if (DebugSettings.getInstance(getApplicationContext()).isFileCrashDebug()) {
            ExternalStorageSender myExternalStorageSender = new ExternalStorageSender();
            ACRA.getErrorReporter().setReportSender(myExternalStorageSender);
        } else {
            HttpSender sender = new HttpSender(
                    ACRA.getConfig().httpMethod(),
                    ACRA.getConfig().reportType(),
                    null);
            ACRA.getErrorReporter().setReportSender(sender);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Only the storage this application opened in initCore is closed; before initCore there is
        // none.
        if (storage != null) {
            storage.close();
        }
    }


    /**
     * Sets up the core services and publishes device details as system properties.
     */
    public final void initCore() {
        // The timestamps t1 to t6 split startup into five phases, logged together at the end, for
        // example as Core initiated in 40+25+10+5+3=83.
        long t1 = System.currentTimeMillis();

        // Recorded so that onConfigurationChanged has a locale to compare against, and also
        // published as microedition.locale.
        this.currentLocale = Locale.getDefault().toString();
        if (this.currentLocale != null) {
            System.setProperty("microedition.locale", this.currentLocale);
        }
        // Runs before Core.init. The new FileStorage is also assigned to the storage field within
        // this call, which is how onTerminate can later close it.
        AppServices.init(LocationTracker.getInstance(),
                new BitmapCodec(this.getApplicationContext()),
                new AndroidLogger(), new TrigTable(), new AndroidNetwork(this),
                storage = new FileStorage(this.getApplicationContext()),
                new ResourceTextProvider(this.getResources()),
                new SoundPlayer(this.getApplicationContext()), new RoadQueryDelegate(), new CalendarFactory());

        long t2 = System.currentTimeMillis();
        Core.init(new ClientErrorReporter(),
                new ActivityEventRouter(this.getApplicationContext()), new ActivityTracker(), new NotificationQueue());
        // The route guidance reports to the screens through the platform's route listener.
        Core.getInstance().navigator.listener = AppServices.codec.createBuffer();

        long t3 = System.currentTimeMillis();
        // The device id, phone number and country blocks test this for null; the cell-location
        // lookup and the operator parsing instead run inside try blocks that catch Exception.
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(this.TELEPHONY_SERVICE);

        String imei = null;
        // From Android 10 the device id and the phone number are refused to ordinary apps (null,
        // or a SecurityException); the device's Android id then stands in for the device id, and
        // the phone number is left unset.
        try {
            if (telephonyManager != null) {
                imei = telephonyManager.getDeviceId();
            }
        } catch (SecurityException e) {
            Log.w("Application", "Device id not readable", e);
        }
        // When no device id was obtained, the Android ID is used; if that is also null, no IMEI
        // property is set.
        if (imei == null) {
            imei = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        if (imei != null) {
            System.setProperty("IMEI", imei);
        }
        System.setProperty("android.model", android.os.Build.MODEL);
        System.setProperty("android.device", android.os.Build.DEVICE);

        // Build.VERSION.SDK is the API level as a string, for example "29".
        System.setProperty("android.sdk", Build.VERSION.SDK);
        try {
            if (telephonyManager != null) {
                telephonyManager.getLine1Number();
            }
        } catch (SecurityException e) {
            Log.w("Application", "Phone number not readable", e);
        }
        // Get cellid and LAC (to find location)
        GsmCellLocation gsmCellLocation = null;
        try {
            // The cast to GsmCellLocation can fail when another CellLocation type is returned;
            // that is logged, and the cell id and LAC properties are then not set below.
            gsmCellLocation = (GsmCellLocation) telephonyManager.getCellLocation();
        } catch (Exception t) {
            Log.w("Application", "Failed to get GsmCellLocation", t);
        }
        GsmCellLocation.requestLocationUpdate();
        {
            if (telephonyManager != null) {
                String networkCountriCode = telephonyManager.getNetworkCountryIso();
                String networkOperatorCode = telephonyManager.getNetworkOperator();
                String simCountry = telephonyManager.getSimCountryIso();
                if (networkCountriCode != null) {
                    System.setProperty("android.NetworkCountryIso", networkCountriCode);
                }
                if (networkOperatorCode != null) {
                    System.setProperty("android.NetworkOperator", networkOperatorCode);
                }
                if (simCountry != null) {
                    System.setProperty("android.SimCountryIso", simCountry);
                }
            }
        }

        {
            try {
                String telNwOperator = telephonyManager.getNetworkOperator();
                if (telNwOperator != null && telNwOperator.length() > 0) {
                    // The operator string is split into its first three characters and the rest,
                    // so "24008" gives CMCC 240 and CMNC 08. A non-empty string shorter than three
                    // characters throws here, and the catch logs it, which also skips the SIM
                    // values.
                    String mcc = telNwOperator.substring(0, 3);
                    String mnc = telNwOperator.substring(3, telNwOperator.length());
                    if (mcc != null) {
                        System.setProperty("android.CMCC", mcc);
                    }
                    if (mnc != null) {
                        System.setProperty("android.CMNC", mnc);
                    }
                    // Cell id and LAC are published only when the operator string is non-empty and
                    // a GsmCellLocation was read.
                    if (gsmCellLocation != null) {
                        System.setProperty("android.CellId", String.valueOf(gsmCellLocation.getCid()));
                        System.setProperty("android.Lac", String.valueOf(gsmCellLocation.getLac()));
                    }
                }

                // The same split applied to the SIM operator, published as MCC and MNC instead of
                // CMCC and CMNC.
                String telSimOperator = telephonyManager.getSimOperator();
                if (telSimOperator != null && telSimOperator.length() > 0) {
                    String mcc = telSimOperator.substring(0, 3);
                    String mnc = telSimOperator.substring(3, telSimOperator.length());
                    System.setProperty("android.MCC", mcc);
                    System.setProperty("android.MNC", mnc);
                }
            } catch (Exception e) {
                Log.i("Activity.initCore", "Failed to parse MNC/MCC data", e);
            }
        }
        // Joins device, model and manufacturer after "Android", separated by single spaces.
        System.setProperty("microedition.platform",
                "Android " + android.os.Build.DEVICE + " "
                        + android.os.Build.MODEL + " "
                        + android.os.Build.MANUFACTURER);



        // In debug builds, every system property, including those just set, and the Build fields
        // are written to logcat.
        if (AppConfig.debug) {
            Properties systemProperties = System.getProperties();
            Enumeration<?> e = systemProperties.keys();
            String tag = "SystemProperties";
            Log.i(tag, "--------------------------------");

            while (e.hasMoreElements()) {
                Object key = e.nextElement();
                Log.i(tag, "" + key + ": " + systemProperties.get(key));
            }

            Log.i(tag, "--------------------------------");
            tag = "AndroidBuild";
            Log.i(tag, "-------------------------------");
            Log.i(tag, "android.os.Build.BOARD: " + android.os.Build.BOARD);
            Log.i(tag, "android.os.Build.BOOTLOADER: " + android.os.Build.BOOTLOADER);
            Log.i(tag, "android.os.Build.BRAND: " + android.os.Build.BRAND);
            Log.i(tag, "android.os.Build.CPU_ABI: " + android.os.Build.CPU_ABI);
            Log.i(tag, "android.os.Build.CPU_ABI2: " + android.os.Build.CPU_ABI2);
            Log.i(tag, "android.os.Build.DEVICE: " + android.os.Build.DEVICE);
            Log.i(tag, "android.os.Build.DISPLAY: " + android.os.Build.DISPLAY);
            Log.i(tag, "android.os.Build.FINGERPRINT: " + android.os.Build.FINGERPRINT);
            Log.i(tag, "android.os.Build.HARDWARE: " + android.os.Build.HARDWARE);
            Log.i(tag, "android.os.Build.HOST: " + android.os.Build.HOST);
            Log.i(tag, "android.os.Build.ID: " + android.os.Build.ID);
            Log.i(tag, "android.os.Build.MANUFACTURER: " + android.os.Build.MANUFACTURER);
            Log.i(tag, "android.os.Build.MODEL: " + android.os.Build.MODEL);
            Log.i(tag, "android.os.Build.PRODUCT: " + android.os.Build.PRODUCT);
            Log.i(tag, "android.os.Build.SERIAL: " + android.os.Build.SERIAL);
            Log.i(tag, "android.os.Build.TAGS: " + android.os.Build.TAGS);
            Log.i(tag, "android.os.Build.TYPE: " + android.os.Build.TYPE);
            Log.i(tag, "android.os.Build.USER: " + android.os.Build.USER);

            Log.i(tag, "-------------------------------");
        }

        long t4 = System.currentTimeMillis();
        // Store slot 6 holds saved POI categories. If nothing is stored, nothing is loaded, and a
        // failure while parsing is logged instead of stopping startup.
        byte[] categories = ByteStore.load(6);
        if (categories != null) {
            try {
                PoiCategory.load(categories);
            } catch (Exception e) {
                AppServices.logger.log("Categories: " + e);
            }
        }

        long t5 = System.currentTimeMillis();
        UserSettings settings = UserSettings.getInstance();
        // Night colours select the alternate palette, and useAltPalette is set to match.
        Palette.activeColors = settings.nightColors ? Palette.alternateColors : Palette.standardColors;
        Palette.useAltPalette = settings.nightColors;
        // As in onConfigurationChanged, the language cache is cleared before getLanguage is read
        // for sessionInfo.
        settings.languageCache = null;
        Core.getInstance().sessionInfo.setConfig(settings.getLanguage());
        // drop a stored upgrade offer once this build is newer than the build it offers
        if (settings.upgradeBuildNr > 0 && Core.getInstance().settings.getInt("configRevision") > settings.upgradeBuildNr) {
            // With upgradeBuildNr 120, a configRevision of 121 clears the offer and 120 keeps it.
            // A value of 0 means there is no offer, and the comparison is skipped.
            settings.upgradeBuildNr = 0;
            settings.upgradeUrl = "";
        }

        long t6 = System.currentTimeMillis();
        // The five phase times always add up to the total, t6 - t1.
        AppServices.logger.log("Core initiated in " + (t2 - t1) + "+" + (t3 - t2) + "+"
                + (t4 - t3) + "+" + (t5 - t4) + "+"
                + (t6 - t5) + "="
                + (t6 - t1));
    }
}
