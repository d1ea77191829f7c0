/*
 * Holds the process-wide settings as public final fields marked @ConfigValue, each starting from a
 * default, and replaces them copy-on-write. getInstance returns the instance held in
 * InstanceHolder. setValues, reached directly or through updateWithJSON, copies that instance and
 * writes the incoming values into the copy by reflection. It then swaps the copy in as the current
 * instance and, only when some value differs, calls the listeners with both the new and the
 * previous instance. getFieldMap finds and checks the annotated fields, and reading, copying and
 * writing all go through it. Setting values are only written into a copy before it is swapped in,
 * so a reader holding an instance sees a stable set.
 */
package com.pelvera.internal;

import com.pelvera.internal.utilities.DebugLog;
import com.pelvera.internal.utilities.Json;
import com.pelvera.internal.utilities.SerializationException;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("HardcodedFileSeparator")
class ConfigManager {
    private static final String TAG = "ConfigManager";

    /**
     * Tolerance that equal uses for Float and Double: 0.1 and 0.100000001 as doubles differ by
     * 1e-9, so they count as unchanged, and no change is reported or sent to listeners.
     */
    private static final double EPSILON = 1e-8;
    private static final Set<Class<?>> SUPPORTED_CLASSES = new HashSet<>();
    static {
        SUPPORTED_CLASSES.add(String.class);
        SUPPORTED_CLASSES.add(Float.class);
        SUPPORTED_CLASSES.add(Float.TYPE);
        SUPPORTED_CLASSES.add(Integer.class);
        SUPPORTED_CLASSES.add(Integer.TYPE);
        SUPPORTED_CLASSES.add(Long.class);
        SUPPORTED_CLASSES.add(Long.TYPE);
        SUPPORTED_CLASSES.add(Double.class);
        SUPPORTED_CLASSES.add(Double.TYPE);
        SUPPORTED_CLASSES.add(Boolean.class);
        SUPPORTED_CLASSES.add(Boolean.TYPE);
    }

    /**
     * Each setting is a public final field, which getFieldMap requires; new values reach it only
     * through reflective writes into a fresh copy in setValues.
     */
    @ConfigValue
    public final String configVersion = DEFAULT(null);

    @ConfigValue
    public final int locationRequestIntervalMilliseconds = DEFAULT(3000);

    @ConfigValue
    public final long locationRequestFastestIntervalMilliseconds = DEFAULT(500);

    @ConfigValue
    public final int maxErrorEventsToRecord = DEFAULT(15);

    @ConfigValue
    public final int maxTrackedEventsToRecord = DEFAULT(50);

    @ConfigValue
    public final int eventSendBackgroundThresholdSeconds = DEFAULT(43_200);

    @ConfigValue
    public final int eventSendBufferSeconds = DEFAULT(10);

    /**
     * The beacon service's address, a setting like the other config values: the saved overrides
     * (ConfigManagerHelper's XoneConfiguration file) or a config from the service replace it.
     */
    @ConfigValue
    public final String beaconServiceBaseUrl = DEFAULT("http://localhost:8080");

    @ConfigValue
    public final String beaconServiceBasePath = DEFAULT("/smartstore/mobile/");

    @ConfigValue
    public final int htmlContentMaxAge = DEFAULT(86400);

    @ConfigValue
    public final int maxHtmlDiskCacheItems = DEFAULT(10);

    @ConfigValue
    public final int maxHtmlMemoryCacheItems = DEFAULT(5);

    @ConfigValue
    public final String contentOptionsHeaderPrefix = DEFAULT("Yext-");

    @ConfigValue
    public final int maximumWebRequestThreads = DEFAULT(6);

    @ConfigValue
    public final int webRequestThreadKeepAliveSeconds = DEFAULT(60);

    /**
     * These are boxed Integer rather than int, so setFieldValue lets them be set to null, which it
     * refuses for primitive fields.
     */
    @ConfigValue
    public final Integer defaultReadTimeout = DEFAULT(20_000);

    @ConfigValue
    public final Integer defaultConnectTimeout = DEFAULT(10_000);

    @ConfigValue
    public final Integer turboReadTimeout = DEFAULT(40_000);

    @ConfigValue
    public final String defaultProximityUuid = DEFAULT("d08c7ee8-0340-4ff1-86f4-0a33feebb76c");

    /**
     * The int argument is boxed, then unboxed and widened on assignment, so 8000 becomes 8000.0f.
     */
    @ConfigValue
    public final float significantChangeDefaultThreshold = DEFAULT(8000);

    @ConfigValue
    public final float minLocationUpdateDisplacement = DEFAULT(25);

    @ConfigValue
    public final int exitVenueDebounceDelayMilliseconds = DEFAULT(100);

    @ConfigValue
    public final int beaconSuppressTime = DEFAULT(86400);

    @ConfigValue
    public final int regionMaxAge = DEFAULT(604_800);

    @ConfigValue
    public final int provisionalRegionMaxAge = DEFAULT(86400);

    @ConfigValue
    public final int contextMaxAge = DEFAULT(86400);

    @ConfigValue
    public final int maxMemoryBeacons = DEFAULT(1500);

    @ConfigValue
    public final int maxDiskBeacons = DEFAULT(1500);

    @ConfigValue
    public final int maxMemoryVenues = DEFAULT(1000);

    @ConfigValue
    public final int maxDiskVenues = DEFAULT(1000);

    @ConfigValue
    public final int maxCachedContexts = DEFAULT(3);

    @ConfigValue
    public final int maxListingPreload = DEFAULT(3);

    @ConfigValue
    public final int maxCacheLookupVenues = DEFAULT(20);

    @ConfigValue
    public final int maxServerRadii = DEFAULT(100);

    @ConfigValue
    public final int serverRadiusMaxAge = DEFAULT(86400);

    @ConfigValue
    public final int enterExitDelayMilliseconds = DEFAULT(1000);

    @ConfigValue
    public final int activityLifecycleDebounceWaitMilliseconds = DEFAULT(500);

    @ConfigValue
    public final String facebookProfileLinkFormatString = DEFAULT("fb://profile/%s");

    @ConfigValue
    public final String facebookBrowserLinkFormatString = DEFAULT("http://facebook.com/%s");

    @ConfigValue
    public final String twitterProfileLinkFormatString = DEFAULT("twitter://user/?screen_name=%s");

    @ConfigValue
    public final String twitterBrowserLinkFormatString = DEFAULT("http://twitter.com/%s");

    @ConfigValue
    public final String instagramProfileLinkFormatString = DEFAULT("instagram://user/?username=%s");

    @ConfigValue
    public final String instagramBrowserLinkFormatString = DEFAULT("http://instagram.com/%s");

    @ConfigValue
    public final int backgroundScanPeriod = DEFAULT(2000);

    @ConfigValue
    public final int backgroundBetweenScanPeriod = DEFAULT(30000);

    @ConfigValue
    public final int beaconExitThresholdSeconds = DEFAULT(20);

    /**
     * Has no initializer and is assigned in the constructor instead; every instance, copies
     * included, goes through that constructor before copy overwrites the value.
     */
    @ConfigValue public final int subdividedScanDurationMilliseconds;
    @ConfigValue public final int minTimeBetweenSaveStatesMilliseconds = DEFAULT(120_000);

    @ConfigValue public final int suspiciouslyShortBluetoothOffIntervalMilliseconds = DEFAULT(600);
    @ConfigValue public final int maxMacCount = DEFAULT(1990);
    @ConfigValue public final int postDiscoveryEstimatedMacCount = DEFAULT(400);
    @ConfigValue public final int timeToLetDiscoveryRunMilliseconds = DEFAULT(5_000);
    @ConfigValue public final int timeToWaitForDiscoveryCancelMilliseconds = DEFAULT(2000);

    @ConfigValue public final int unrecoverableStateWindowSeconds = DEFAULT(60);
    @ConfigValue public final int unrecoverableStateCrashCount = DEFAULT(3);

    @SuppressWarnings("HardcodedFileSeparator")
    @ConfigValue public final String bluetoothEnabled = DEFAULT("def");


    /**
     * Returns its argument unchanged. Because the initializer is a method call and not a constant
     * expression, the fields are not compile-time constants, and code reading them sees the values
     * written by reflection.
     */
    private static <T> T DEFAULT(T value) {
        return value;
    }

    /**
     * copy() puts these same listener objects into the new instance's set, so they carry over each
     * swap; a listener added to an instance after it was replaced does not reach the current one.
     */
    private Set<ConfigListener> listeners = new HashSet<>();

    /**
     * setValues replaces the held instance wholesale, so a caller that keeps the result holds a
     * fixed snapshot of the settings.
     */
    public static ConfigManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    ConfigManager() {
        subdividedScanDurationMilliseconds = 2000;
    }

    /**
     * Builds a new map from field name to current value, boxing primitives and keeping nulls as
     * entries; toJSON turns it into JSON.
     */
    public Map<String, Object> getValues() {
        try {
            Map<String, Object> values = new HashMap<>();
            for (Map.Entry<String, Field> entry : getFieldMap().entrySet()) {
                Object value = entry.getValue().get(this);
                values.put(entry.getKey(), value);
            }
            return values;
        } catch (IllegalAccessException e) {
            //all fields should by definition be public
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes the entries into a copy of the current instance, swaps the copy in, and returns
     * whether any known field changed. Keys with no matching field are ignored. For example,
     * {maxTrackedEventsToRecord: 50} on the defaults returns false and calls no listener, yet a
     * new instance is still swapped in.
     */
    public synchronized boolean setValues(Map<String, Object> values) throws ConfigException {
        // A caller may hold an instance that another update has replaced since: its values go to
        // the current instance, so that update is kept.
        if (this != InstanceHolder.INSTANCE) {
            return InstanceHolder.INSTANCE.setValues(values);
        }
        // Any conversion or write failure, such as null for an int field, is thrown before the
        // swap, so the current instance stays as it was and the caller gets a ConfigException.
        try {
            ConfigManager newConfig = copy();
            Map<String, Field> fields = getFieldMap();
            boolean changed = false;
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                Field field = fields.get(entry.getKey());
                if (field != null) {
                    newConfig.setFieldValue(field, entry.getValue());
                    // Each key is checked against the instance in place before the update, so a
                    // value equal to the old one, or within EPSILON for floating point, does not
                    // count as a change.
                    if (!equal(field.get(this), field.get(newConfig))) {
                        changed = true;
                    }
                }
            }

            //swap in the new config before any listeners are invoked
            InstanceHolder.INSTANCE = newConfig;

            // Listeners get (new, previous). A RuntimeException from one listener is recorded and
            // logged, and the remaining listeners are still called.
            if (changed) {
                for (ConfigListener listener : listeners) {
                    try {
                        listener.onChange(newConfig, this);
                    } catch (RuntimeException e) {
                        new TrackedError(e).record();
                        DebugLog.e(TAG, "Unexpected exception in listener", e);
                    }
                }
            }

            return changed;
        } catch (Exception e) {
            throw new ConfigException(e);
        }
    }

    public JSONObject toJSON() {
        return new JSONObject(getValues());
    }

    /**
     * Collects the top-level keys into a map exactly as org.json returns their values and passes
     * it to setValues, where setFieldValue converts each to its field's type.
     */
    public synchronized boolean updateWithJSON(JSONObject json) throws ConfigException, JSONException {
        @SuppressWarnings("unchecked")
        Iterator<String> keys = json.keys();
        Map<String, Object> updates = new HashMap<>();
        while (keys.hasNext()) {
            String key = keys.next();
            updates.put(key, json.get(key));
        }
        return setValues(updates);
    }

    public synchronized void addListener(ConfigListener listener) {
        listeners.add(listener);
    }

    public synchronized void removeListener(ConfigListener listener) {
        listeners.remove(listener);
    }

    /**
     * Scans the declared fields again on every call. An annotated field that is static,
     * non-public, non-final or of an unsupported type throws a RuntimeException. The returned map
     * is keyed by field name, the same key that setValues and getValues use.
     */
    private static Map<String, Field> getFieldMap() {
        Map<String, Field> values = new HashMap<>();
        Field[] fields = ConfigManager.class.getDeclaredFields();
        for (Field f : fields) {
            ConfigValue annotation = f.getAnnotation(ConfigValue.class);
            if (annotation != null) {
                if (Modifier.isStatic(f.getModifiers()) || !Modifier.isPublic(f.getModifiers()) || !Modifier.isFinal(f.getModifiers())) {
                    throw new RuntimeException("Invalid ConfigValue field " + f.getName() + ": must be public, non-static, and non-final");
                }
                boolean matched = false;
                for (Class clazz : SUPPORTED_CLASSES) {
                    // The field type may be the listed class or a supertype of it, so an int field
                    // matches Integer.TYPE and an Integer field matches Integer.class.
                    if (f.getType().isAssignableFrom(clazz)) {
                        matched = true;
                        break;
                    }
                }
                if (matched) {
                    // Field.set can only write a final instance field after setAccessible(true);
                    // without it, copy and setFieldValue would throw IllegalAccessException.
                    f.setAccessible(true);
                    values.put(f.getName(), f);
                } else {
                    throw new RuntimeException("Unsupported config field type for " + f.getName() + " (" + f.getType() + ")");
                }
            }
        }
        return values;
    }

    /**
     * The new instance gets its defaults from its initializers, then takes every annotated value
     * from this one, so settings not in the update carry over. Its listener set is new but holds
     * the same listeners.
     */
    private ConfigManager copy() throws IllegalAccessException {
        ConfigManager newConfig = new ConfigManager();
        for (Field field : getFieldMap().values()) {
            field.set(newConfig, field.get(this));
        }
        newConfig.listeners.addAll(listeners);
        return newConfig;
    }

    /**
     * Json.deserializeSimple converts the raw value to the field's declared type first; a null
     * result is accepted only for non-primitive fields.
     */
    private void setFieldValue(Field field, Object value) throws SerializationException, IllegalAccessException {
        value = Json.deserializeSimple(field.getType(), value);
        if (value == null) {
            if (field.getType().isPrimitive()) {
                throw new IllegalArgumentException("Can't set primitive to null value for " + field.getName());
            } else {
                field.set(this, null);
            }
        } else {
            field.set(this, value);
        }
    }

    /**
     * Null-aware change test. Values of different runtime classes are never equal, so Integer 5
     * and Long 5 differ. Float and Double use EPSILON, and everything else uses equals.
     */
    private static boolean equal(Object a, Object b) {
        if (a == null && b == null) {
            return true;
        } else if (a == null || b == null) {
            return false;
        } else if (!a.getClass().equals(b.getClass())) {
            return false;
        } else if (a instanceof Float){
            Float fA = (Float)a;
            Float fB = (Float)b;
            return Math.abs(fA - fB) < EPSILON;
        } else if (a instanceof Double) {
            Double dA = (Double)a;
            Double dB = (Double)b;
            return Math.abs(dA - dB) < EPSILON;
        } else {
            return a.equals(b);
        }
    }

    /**
     * Exercises setValues by hand with a printing listener. Keys without a matching field are
     * skipped, so in these maps only defaultProximityUuid names a real field. It changes on the
     * first call and fires the listener. Sending the same value again changes nothing, and the
     * later maps change nothing either.
     */
    public static void main(String[] args) throws ConfigException {
        System.out.println("INITIAL VALUES: " + ConfigManager.getInstance().getValues());
        ConfigManager.getInstance().addListener(new ConfigListener() {
            @Override
            public void onChange(ConfigManager newConfig, ConfigManager previousConfig) {
                System.out.println("CONFIG CHANGED! New values: " + newConfig.getValues());
            }
        });
        System.out.println("Trying string values....");

        Map<String, Object> stringVals = new HashMap<>();
        stringVals.put("idfaRefreshDelaySeconds", "500");
        stringVals.put("defaultProximityUuid", "casey");
        System.out.println("Setting.... " + stringVals);
        ConfigManager.getInstance().setValues(stringVals);

        stringVals.put("doubleTest", 55.5);
        System.out.println("Setting.... " + stringVals);
        ConfigManager.getInstance().setValues(stringVals);

        System.out.println("VALUES=" + ConfigManager.getInstance().getValues());

        System.out.println("Trying nativeish values....");

        Map<String, Object> nativeVals = new HashMap<>();
        nativeVals.put("maxFooCount", Integer.valueOf(13));
        nativeVals.put("intObj", 50 /* autobox */);
        nativeVals.put("floatTest", 19.3f);
        nativeVals.put("boolValue", Boolean.valueOf(false));
        nativeVals.put("bigBool", Boolean.TRUE);
        nativeVals.put("doubleTest", 66.6);
        nativeVals.put("numCaseys", 7);
        System.out.println("Setting.... " + nativeVals);
        ConfigManager.getInstance().setValues(nativeVals);

        System.out.println("Trying compatible values....");

        Map<String, Object> compatibleVals = new HashMap<>();
        compatibleVals.put("maxFooCount", Float.valueOf(123.0f));
        compatibleVals.put("intObj", 500.0);
        compatibleVals.put("floatTest", Integer.valueOf(99));
        compatibleVals.put("doubleTest", 99);
        System.out.println("Setting.... " + compatibleVals);
        ConfigManager.getInstance().setValues(compatibleVals);
    }

    public static class ConfigException extends Exception {
        public ConfigException(Throwable throwable) {
            super(throwable);
        }
    }

    /**
     * Called after the swap, so getInstance inside onChange already returns newConfig.
     */
    public interface ConfigListener {
        void onChange(ConfigManager newConfig, ConfigManager previousConfig);
    }

    /**
     * Runtime retention is needed for getFieldMap's getAnnotation call to find the annotation.
     */
    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    @interface ConfigValue {
    }

    /**
     * INSTANCE is created when this class is first used; it is public and non-final because
     * setValues reassigns it.
     */
    static class InstanceHolder {
        public static ConfigManager INSTANCE = new ConfigManager();

        private InstanceHolder() {}
    }
}
