package com.briroto.android.net;

import com.briroto.android.core.GArray;
import com.briroto.android.core.ValueMap;
import com.briroto.android.hal.Clock;
import com.briroto.android.hal.DeviceUtil;
import com.briroto.android.hal.PhoneUtil;
import com.briroto.android.hal.PlatformContext;
import com.briroto.android.hal.StackTraces;
import com.briroto.android.hal.VectorArray;
import com.briroto.android.json.JsonUtil;

import java.util.Enumeration;

class Diagnostics
{
    /**
     * Base Url of the server using this platform.
     */
    public static String baseUrl;

    /**
     * Application key for this session.
     */
    public static String applicationKey;

    /**
     * HAL Context used by this platform.
     */
    public static PlatformContext hostContext;

    /**
     * Unique identifier for this device, included in the session id.
     */
    public static String deviceId;

    /**
     * Produces a set of query parameters which will be appended to server
     * calls.  It encodes basic information about the device such as the user
     * time zone, device type and the API version.
     *
     * @param   context     HAL context (used to access the application instance).
     *
     * @return  Encoded query parameters.
     */
    public static String buildQueryParams(PlatformContext context) {
        // Only the app label and device name are URL-encoded; the other values are appended as
        // returned.
        StringBuilder builder = new StringBuilder(512);
        builder.append("app=");
        builder.append(PhoneUtil.urlEncode(DeviceUtil.getAppLabel(context.getContext())));
        builder.append("&ver=");
        builder.append(DeviceUtil.getAppVersion(context.getContext()));
        builder.append("&api=");
        // The API version is written as 2.0.37 here, in buildSessionId and in buildReport; the
        // three places must be kept in step.
        builder.append(2);
        builder.append('.');
        builder.append(0);
        builder.append('.');
        builder.append(37);
        builder.append("&os=");
        builder.append(DeviceUtil.getPlatformName());
        builder.append("&osver=");
        builder.append(DeviceUtil.getOsVersion());
        builder.append("&device=");
        builder.append(PhoneUtil.urlEncode(DeviceUtil.getDeviceName()));
        builder.append("&build=");
        builder.append(AppConstants.baseUrlOverride);
        builder.append("&tz=");
        long seconds = DeviceUtil.getTimeZoneOffset();
        // Integer division truncates toward zero, so a negative offset gives negative minutes and
        // hours; abs strips the sign, which is written once below from seconds. Example: -19800 s
        // gives -330 min, 5 hours, 30 minutes, "-05:30".
        long minutes = seconds/60;
        long hours = Math.abs(minutes/60);
        minutes = Math.abs(minutes % 60);
        // The sign is taken from seconds rather than hours so offsets under one hour still show
        // it, e.g. -1800 s gives "-00:30".
        if (seconds < 0) {
            builder.append('-');
        }
        // Hours and minutes are zero-padded to two digits so the value always reads as HH:MM.
        if (hours < 10) {
            builder.append('0');
        }
        builder.append(hours);
        builder.append(':');
        if (minutes < 10) {
            builder.append('0');
        }
        builder.append(minutes);
        builder.append("&locale=");
        builder.append(DeviceUtil.getLanguageCode());
        builder.append('-');
        builder.append(DeviceUtil.getCountryCode());

        return builder.toString();
    }

    /**
     * Builds the session id.  The fields are joined by underscores:
     *
     * timestamp_nonce_deviceid_build_apiversion_R|D_language-country_osversion_brand_model
     *
     * @param   context         HAL context.
     * @param   timeInMillis    Time in milliseconds.
     * @param   isRetry         Selects the "_R_" marker instead of "_D_".
     *
     * @return  Session identifier.
     */
    public static String buildSessionId(PlatformContext context, long timeInMillis, boolean isRetry) {
        // Field order is fixed by the format in the javadoc; the apiversion field is written as
        // "2.0.37".
        return new StringBuilder(256).append(DeviceUtil.formatTimestamp(timeInMillis)).
                append('_').append(DeviceUtil.randomHexId()).
                append('_').append(deviceId == null ? PhoneUtil.wrap("unknown-device-id") : deviceId).
                append('_').append(AppConstants.baseUrlOverride).
                append('_').append(2).
                append('.').append(0).
                append('.').append(37).
                append(isRetry ? "_R_" : "_D_").
                append(DeviceUtil.getLanguageCode()).
                append('-').append(DeviceUtil.getCountryCode()).
                append('_').append(DeviceUtil.getOsVersion()).
                append('_').append(DeviceUtil.getDeviceBrand()).
                append('_').append(DeviceUtil.getDeviceModel()).toString();
    }

    /**
     * Produces the final diagnostics report.
     *
     * @param   reportName      Name of the report.
     * @param   brirotoVersion  Version number (unused).
     * @param   history         Runtime history of the state machine.
     * @param   details         Details of the error, may contain cached response errors.
     *
     * @return  Final diagnostics report.
     */
    public static String buildReport(String reportName, long brirotoVersion, String history, String details) {
        // baseUrl and applicationKey may be null; they print as empty text.
        StringBuilder builder = new StringBuilder(10240);

        builder.append("Properties:");
        builder.append("\nReport Name:       ");
        builder.append(reportName);
        builder.append("\nBase Url:          ");
        builder.append(PhoneUtil.nullToEmpty(baseUrl));
        builder.append("\nApplication Key:   ");
        builder.append(PhoneUtil.nullToEmpty(applicationKey));
        builder.append("\nApi Version:       ");
        builder.append(2);
        builder.append('.');
        builder.append(0);
        builder.append('.');
        builder.append(37);
        builder.append("\nApp Build Name:    ");
        builder.append(AppConstants.baseUrlOverride);

        // hostContext must be set before this is called, since it is dereferenced with no null
        // check.
        StackTraces.appendTo(hostContext.getContext(), builder);

        // Sections for history and details are only added when non-empty, so an empty report still
        // has the properties block.
        if (!PhoneUtil.isEmpty(history)) {
            builder.append("\n\nRuntime:");
            builder.append(history);
        }
        if (!PhoneUtil.isEmpty(details)) {
            builder.append("\n\nError Details:");
            builder.append(details);
        }

        return builder.toString();
    }

    /**
     * Produces the platform related part of the report.
     *
     * @param   platforms       Array of platforms.
     *
     * @return  Platform related report.
     */
    public static String buildPlatformReport(VectorArray<Session> platforms) {
        String report = null;
        // A null or empty array yields the fixed "No platforms found" text instead of an empty
        // string.
        if ((platforms != null) && (platforms.size() != 0)) {
            // One time sample is taken for all platforms so lifetimes and state durations are
            // measured against the same instant.
            long time = Clock.getTime();
            StringBuilder builder = new StringBuilder(10240);

            Session platform;
            for (int i=0, length=platforms.size(); i<length; ++i) {
                platform = platforms.elementAt(i);
                // A platform that is not started has no settings worth reading, so only a marker
                // line is written for it.
                if (!platform.isStarted()) {
                    builder.append("\nNot started platform found");
                    continue;
                }

                SettingsStore settings = platform.getSettings();

                builder.append("\nConfig:            ");
                builder.append(JsonUtil.toJsonString(settings.getConfig()));
                builder.append("\nDevice Id:         ");
                builder.append(PhoneUtil.nullToEmpty(settings.getDeviceId()));

                // Output only the key and user name from each account.
                ValueMap accounts = settings.getAccounts();
                if (accounts != null && accounts.size() != 0) {
                    // Only each account's "un" value is copied so the rest of the account map
                    // stays out of the report.
                    ValueMap limited = new JsonValue(2);
                    Enumeration<String> e = accounts.getKeys();
                    while (e.hasMoreElements()) {
                        String key = e.nextElement();
                        ValueMap account = accounts.getMapByKey(key);
                        if (account != null) {
                            limited.put(key, account.getString(PhoneUtil.wrap("un")));
                        }
                    }
                    builder.append("\nAccounts:          ");
                    builder.append(JsonUtil.toJsonString(limited));
                }

                // Platform lifetime in seconds.
                TimeSource times = platform.getClock();
                if (null != times) {
                    builder.append("\nLifetime:          ");
                    // Times are in milliseconds; dividing by 1000 gives whole seconds, e.g. 125500
                    // ms prints 125.
                    builder.append((time - times.getStartTime()) / 1000);
                    builder.append("\nSwitches:          ");
                    builder.append(times.getTickCount());
                    builder.append("\nState:             ");
                    builder.append(platform.isActive() ? "active" : "passive");
                    builder.append("\nState Duration:    ");
                    builder.append((time - times.getLastTickTime()) / 1000);
                }

                com.briroto.android.api.TicketStore tickets = platform.getTicketStore();
                if (tickets != null) {
                    GArray<com.briroto.android.api.Ticket> array = tickets.getTickets();
                    if (array != null) {
                        int ticketCount = array.length();
                        if (ticketCount != 0) {
                            builder.append("\nTickets Count:     ");
                            builder.append(ticketCount);
                            builder.append("\nTickets:          ");

                            // Just grab the first invite's address from each of up to 3 tickets.
                            for (int ii = 0, shownCount = Math.min(ticketCount, 3); ii < shownCount; ++ii) {
                                com.briroto.android.api.Ticket t = array.at(ii);
                                if (null != t) {
                                    GArray<com.briroto.android.api.Invite> invites = t.getInvites();
                                    if ((null != invites) && (invites.length() != 0)) {
                                        com.briroto.android.api.Invite invite = invites.at(0);
                                        if (null != invite) {
                                            String address = invite.getAddress();
                                            if (!PhoneUtil.isEmpty(address)) {
                                                builder.append(' ');
                                                builder.append(address);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            report = builder.toString();
        } else {
            report = PhoneUtil.wrap("\nNo platforms found");
        }
        return report;
    }
}
