/*
 * Sends one POST to the beacon service and handles the reply. The query string carries device and
 * app parameters merged with the caller's, and the body carries form-encoded batches of pending
 * tracked events and errors taken from the two managers. A Request object holds those batches: on
 * a transport failure it hands them back to their managers, and on success it parses the reply,
 * passes it to the caller, and then applies any config block and the disable flag. The app key,
 * debug flag and cached advertising info live on the one shared instance and go out with every
 * request.
 */
package com.pelvera.internal;

import android.annotation.TargetApi;
import android.os.Build;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.pelvera.XoneManager;
import com.pelvera.internal.utilities.DebugLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mothership sends tracked events and errors to the beacon service and processes its responses.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
class Mothership {

    // Fields
    private static final String TAG = "Mothership";
    /**
     * Key of the optional object in the service reply that is passed to
     * ConfigManagerHelper.updateConfig.
     */
    private static final String CONFIG_JSON_KEY = "config";
    /**
     * Key of the boolean in the service reply; when it is true, XoneManager.disable is called.
     */
    private static final String DISABLE_JSON_KEY = "disable";
    private static final String PLATFORM_STRING = "ANDROID";


    /**
     * Sent as appId with every request. It stays null until setApplicationKey is called, and
     * buildRequestUrl drops a null value from the URL.
     */
    private String mApplicationKey;
    private boolean mDebugMode;

    /**
     * Last advertising info obtained. It is reused when the service is stopped or the lookup
     * throws, so a request can still carry an earlier id.
     */
    private AdvertisingIdClient.Info mCachedAdvertisingIdInfo;

    /**
     * Returns the single shared instance, which SingletonHolder creates on the first call.
     */
    public static Mothership getInstance() {
        return SingletonHolder.INSTANCE;
    }

    //region <Public Methods>

    public void setApplicationKey(String key) {
        mApplicationKey = key;
    }

    public void setDebugMode(boolean mode) {
        mDebugMode = mode;
    }

    /**
     * httpVerb is appended as the URL path after the configured base path. Caller params are added
     * after the base params, so a caller key such as dev replaces the base value. The batches
     * fetched here belong to the Request until it succeeds or hands them back.
     */
    public void sendRequest(String httpVerb, Map<String, String> params, MothershipCallbacks callbacks) {
        // Only httpVerb and callbacks are checked; params may be null.
        if (httpVerb == null || callbacks == null)
            throw new NullPointerException("path and callbacks must not be null");

        DebugLog.i(TAG, "Starting mothership request");

        // Build headers
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

        // Build parameters
        Map<String, String> totalParams = getBaseParams();
        if (params != null)
            totalParams.putAll(params);

        // Build URL
        String url = buildRequestUrl(httpVerb, totalParams);

        // Build HTTP body
        JSONArray trackedEvents = TrackedEventsManager.getInstance().fetchItemsToSend();
        JSONArray trackedErrors = TrackedErrorsManager.getInstance().fetchItemsToSend();

        // Stays null if encoding fails, so the POST then goes out with no body.
        String data = null;
        try {
            // The body is form-encoded to match the Content-Type header: trackedEvents=<encoded
            // JSON array>&loggedErrors=<encoded JSON array>.
            data = URLEncoder.encode("trackedEvents", "UTF-8") + "=" + URLEncoder.encode(trackedEvents.toString(), "UTF-8") +
                    "&" + URLEncoder.encode("loggedErrors", "UTF-8") + "=" + URLEncoder.encode(trackedErrors.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Hand the tracked items back to their managers and send the request without a body
            TrackedEventsManager.getInstance().itemsFailedToSend(trackedEvents);
            TrackedErrorsManager.getInstance().itemsFailedToSend(trackedErrors);
            // Nulling both arrays keeps Request.onException from handing the same items back a
            // second time.
            trackedEvents = trackedErrors = null;
            // The error is recorded only after the batches are returned, so it is not part of this
            // request.
            new TrackedError(e).record();
        }

        // The Request carries the batches so that a failure can return them; WebRequestManager
        // invokes its callbacks.
        WebRequestManager.getInstance()
                .post(url, headers, data, new Request(this, trackedEvents, trackedErrors, callbacks))
                .send();
    }

    //endregion

    //region <Private methods>

    private Map<String, String> getBaseParams() {
        // Every value is a string because each pair goes into the query string.
        Map<String, String> params = new HashMap<>();
        params.put("dev", mDebugMode ? "true" : "false");
        params.put("appId", mApplicationKey);
        params.put("platform", PLATFORM_STRING);
        params.put("sdkVersion", "1.1.6");
        params.put("manufacturer", Build.MANUFACTURER);
        params.put("model", Build.MODEL);
        params.put("osVersion", String.valueOf(Build.VERSION.SDK_INT));

        String configVersion = ConfigManager.getInstance().configVersion;
        if (configVersion != null)
            params.put("configVersion", configVersion);

        AdvertisingIdClient.Info adInfo = null;
        // The lookup runs only while the service is not stopped, because the service is passed as
        // its context.
        if (!XoneService.getInstance().isStopped()) {
            try {
                mCachedAdvertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(XoneService.getInstance());
            } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
                DebugLog.e(TAG, "Google Play Servies not available,");
            }
        }
        // adInfo is the fresh result if the lookup succeeded, otherwise the earlier cached info,
        // or null if none was ever obtained.
        adInfo = mCachedAdvertisingIdInfo;

        if (adInfo != null) {
            if (adInfo.getId() != null) {
                params.put("advertisingId", adInfo.getId());
            }
            // Inverts the limit flag, so limited ad tracking sends trackingEnabled=false.
            params.put("trackingEnabled", adInfo.isLimitAdTrackingEnabled() ? "false" : "true");
        }

        return params;
    }

    /**
     * The base URL, base path and urlPath are joined as-is, and each non-null pair is URL-encoded
     * as key=value followed by '&'. Example: {dev=true, appId=null} gives
     * base+path+urlPath?dev=true.
     */
    private String buildRequestUrl(String urlPath, Map<String, String> parameters) {
        StringBuilder builder = new StringBuilder(ConfigManager.getInstance().beaconServiceBaseUrl);
        builder.append(ConfigManager.getInstance().beaconServiceBasePath)
                .append(urlPath);

        int parameterCount = parameters.size();
        if (parameterCount > 0) {
            builder.append("?");
            for (String key : parameters.keySet()) {
                String value = parameters.get(key);
                if (value == null)
                    continue;

                try {
                    builder.append(URLEncoder.encode(key, "UTF-8")).append("=").append(URLEncoder.encode(value, "UTF-8")).append("&");
                } catch (UnsupportedEncodingException e) {
                    DebugLog.e(TAG, e.getMessage());
                }
            }
            // Strip off the last ampersand
            builder.setLength(builder.length() - 1);
        }

        return builder.toString();
    }

    final void processConfigResponse(JSONObject jsonObject) {
        // optJSONObject gives null when the key is missing or is not an object, so a reply without
        // config leaves the config unchanged.
        JSONObject config = jsonObject.optJSONObject(CONFIG_JSON_KEY);

        if (config != null) {
            ConfigManagerHelper.updateConfig(config);
        }
    }

    final void checkKillswitch(JSONObject jsonObject) {
        // optBoolean is false when the key is absent, so only an explicit true value disables.
        boolean killswitch = jsonObject.optBoolean(DISABLE_JSON_KEY);
        if (killswitch) {
            XoneManager.disable(XoneService.getInstance().getApplicationContext());
        }
    }

    //endregion

    public interface MothershipCallbacks {
        public void onRequestComplete(JSONObject jsonResult) ;
        public void onRequestFailure(Exception ex);
    }

    /**
     * One instance is created per sendRequest and holds the batches taken from the managers for
     * that request.
     */
    static class Request implements WebRequestManager.WebCallback {

        private MothershipCallbacks mCallbacks;
        final Mothership mMothership;

        private JSONArray mTrackedEvents;
        private JSONArray mTrackedErrors;

        public Request(Mothership mMothership, JSONArray trackedEvents, JSONArray trackedErrors, MothershipCallbacks callbacks) {
            this.mMothership = mMothership;
            mTrackedEvents  = trackedEvents;
            mTrackedErrors = trackedErrors;
            mCallbacks = callbacks;
        }

        @Override
        public void onSuccess(String strResponse, Map<String,List<String>> headers) {

            DebugLog.d("Mothership", "Mothership Response: " + strResponse);

            JSONObject jsonObj;
            try {
                // A reply that is not a JSON object is reported as a failure, and neither config
                // nor the disable flag is applied.
                jsonObj = new JSONObject(strResponse);
            } catch (JSONException e) {
                mCallbacks.onRequestFailure(e);
                return;
            }

            // The caller sees the reply before the config and the disable flag are applied.
            mCallbacks.onRequestComplete(jsonObj);

            mMothership.processConfigResponse(jsonObj);
            mMothership.checkKillswitch(jsonObj);
        }

        @Override
        public void onException(Exception e) {
            // On error, hand the items back to their managers
            if (mTrackedEvents != null) {
                // A batch is null here when its body could not be encoded; that batch was already
                // returned.
                TrackedEventsManager.getInstance().itemsFailedToSend(mTrackedEvents);
            }
            if (mTrackedErrors != null) {
                TrackedErrorsManager.getInstance().itemsFailedToSend(mTrackedErrors);
            }
            mCallbacks.onRequestFailure(e);
        }

    }

    static class SingletonHolder
    {
        /**
         * Created when the holder class is first loaded, which happens on the first getInstance
         * call.
         */
        static Mothership INSTANCE = new Mothership();

        private SingletonHolder() {}
    }
}
