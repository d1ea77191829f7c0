package com.briroto.android.net;

import com.briroto.android.hal.DeviceUtil;
import com.briroto.android.hal.PhoneUtil;

/**
 * @exclude
 *
 * This class contains constants used by the platform.
 *
 */
class AppConstants {
    public static final int BUFFER_SIZE_SMALL = 16;
    public static final int STRING_BUILDER_CAPACITY = 128;

    public static final int STATE_ACTIVE = 1;

    public static final int FIVE_SECONDS_MS = 5000;
    public static final int ONE_MINUTE_MS = 60000;
    /**
     * 2 x 60000 = 120000 ms.
     */
    public static final int TWO_MINUTES_MS = 2 * ONE_MINUTE_MS;
    /**
     * 60000 / 2 = 30000 ms.
     */
    public static final int THIRTY_SECONDS_MS = ONE_MINUTE_MS / 2;
    /**
     * 4 x 3600000 = 14400000 ms, within int range.
     */
    public static final int FOUR_HOURS_MS = 4 * 60 * 60 * 1000;

    public static final boolean FLAG_LOGGING = true;
    public static final boolean FLAG_TRACKING = true;

    public static final boolean ENABLED_DEFAULT = true;

    public static final int WEEK_LIMIT = 7;
    public static final int RETRY_LIMIT_A = 12;
    public static final int RETRY_LIMIT_B = 12;
    public static final long FIVE_SECONDS_DELAY_MS = 5000;
    public static final long THIRTY_SECONDS_DELAY_MS = 30000;
    public static final long TWO_SECONDS_MS = 2000;
    public static final long FIVE_SECONDS_TIMEOUT_MS = 5000;
    /**
     * 2 x 60 x 1000 = 120000 ms.
     */
    public static final int TWO_MINUTES_TIMEOUT_MS = 2 * 60 * 1000;
    public static final long QUARTER_SECOND_MS = 250;
    /**
     * 10 x 60 x 1000 = 600000 ms.
     */
    public static final long TEN_MINUTES_MS = 10 * 60 * 1000;
    public static final long ONE_HOUR_INTERVAL_MS = 3600000;
    public static final long ONE_HOUR_MS = ONE_HOUR_INTERVAL_MS;
    /**
     * 24 x 3600000 = 86400000 ms.
     */
    public static final long ONE_DAY_MS = 24 * ONE_HOUR_MS;
    /**
     * 48 hours = 172800000 ms.
     */
    public static final long TWO_DAYS_MS = 48 * ONE_HOUR_MS;
    public static final long TWO_DAYS_RETRY_MS = 48 * ONE_HOUR_MS;
    public static final long SIXTEEN_HOURS_MS = 16 * ONE_HOUR_MS;
    /**
     * 30 x 86400000 = 2592000000 ms; this only fits because ONE_DAY_MS is long.
     */
    public static final long THIRTY_DAYS_MS = 30 * ONE_DAY_MS;
    public static final long ONE_MINUTE_INTERVAL_MS = ONE_MINUTE_MS;
    public static final long SAMPLE_COUNT = 30;
    public static final long MAX_RETRIES = 5;

    public static final int MODE_NONE = 0;
    public static final int MODE_DEFAULT = 2;

    public static final int ONE_MINUTE_DELAY_MS = ONE_MINUTE_MS;

    public static final int THREAD_COUNT = 4;

    public static final int LIMIT_COUNT = 150;
    public static final int MAX_LENGTH = 120;
    public static final int MAX_ENTRIES = 80;
    public static final int MAX_ITEMS = 100;

    public static final int PROTOCOL_VERSION = 610;
    public static final int DAYS_IN_WEEK = 7;

    public static final long BUILD_EPOCH = 1337805162000L;

    public static final int VERSION_CODE = 37;

    /**
     * Mutable and shared across the process; null means no override.
     */
    public static String baseUrlOverride = null;

    /**
     * Api host prefix the session names (Engine.setSessionId).
     */
    public static String baseUrl = null;

    /**
     * Tag of this build in uploaded log names.
     */
    public static final String BUILD_TAG = "v" + VERSION_CODE;

    /**
     * System property that names the kit's server (host, or host:port).
     */
    public static final String SERVER_PROPERTY = "briroto.server";

    /**
     * System property that names a host (this machine, for a run or test) for the place search
     * and directions services in place of their given addresses.
     */
    public static final String SERVICES_PROPERTY = "briroto.services";

    /**
     * The kit's server, from the briroto.server system property; localhost when unset.
     */
    public static String getServerAddress() {
        String server = System.getProperty(SERVER_PROPERTY);
        return PhoneUtil.isEmpty(server) ? PhoneUtil.literal("localhost") : server.trim();
    }

    /**
     * The given url, or the same path on the host that the system property names when it is set.
     */
    public static String onHost(String url, String property) {
        String host = System.getProperty(property);
        int start = url.indexOf("//") + 2;
        return PhoneUtil.isEmpty(host) ? url : url.substring(0, start) + host.trim() + url.substring(url.indexOf('/', start));
    }

    /**
     * @exclude
     *
     * Request path protocol
     *
     */
    public static String getSecureScheme() {
        return PhoneUtil.literal("https://");

    }

    /**
     * @exclude
     *
     * Request path protocol
     *
     */
    public static String getPlainScheme() {
        return PhoneUtil.literal("http://");

    }

    /**
     * @exclude
     *
     * Request path version
     *
     */
    public static String getApiVersionPath() {
        return PhoneUtil.literal("/v2/");

    }

    /**
     * @exclude
     *
     * Request path with ping
     *
     */
    public static String getPingPath() {
        return PhoneUtil.literal("ping");

    }

    /**
     * @exclude
     *
     * Upload endpoint
     *
     */
    public static String getUploadUrl() {
        return onHost(PhoneUtil.literal("https://upload.briroto.com/"), SERVER_PROPERTY);

    }

    /**
     * @exclude
     *
     * Non-Android platform detection
     *
     */
    public static boolean isNotAndroid() {
        // Any platform name other than exactly "android" counts, and matching is case-sensitive.
        return !DeviceUtil.getPlatformName().equals("android");
    }
}
