package com.pelvera.internal;

import com.pelvera.internal.utilities.DebugLog;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Mothership$Request implements WebRequestManager$WebCallback {

    private Mothership$MothershipCallbacks mCallbacks;
    final Mothership mMothership;

    private JSONArray mTrackedEvents;
    private JSONArray mTrackedErrors;

    public Mothership$Request(Mothership mMothership, JSONArray trackedEvents, JSONArray trackedErrors, Mothership$MothershipCallbacks callbacks) {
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
            jsonObj = new JSONObject(strResponse);
        } catch (JSONException e) {
            // On a parse failure the items are not handed back, and config and killswitch are
            // skipped.
            mCallbacks.onRequestFailure(e);
            return;
        }

        // Callbacks run before the config and killswitch are processed, so they see the state from
        // before the response.
        mCallbacks.onRequestComplete(jsonObj);

        mMothership.processConfigResponse(jsonObj);
        mMothership.checkKillswitch(jsonObj);
    }

    /**
     * Null arrays mean the items were already returned when body encoding failed.
     */
    @Override
    public void onException(Exception e) {
        // On error, hand the items back to their managers
        if (mTrackedEvents != null) {
            TrackedEventsManager.getInstance().itemsFailedToSend(mTrackedEvents);
        }
        if (mTrackedErrors != null) {
            TrackedErrorsManager.getInstance().itemsFailedToSend(mTrackedErrors);
        }
        mCallbacks.onRequestFailure(e);
    }

}
