/*
 * A named event with a JSON data object, queued through TrackedEventsManager and serialized for
 * the trackedEvents body. Parameters can be added only before the event is recorded.
 */
package com.pelvera.internal;

import android.location.Location;

import com.pelvera.internal.utilities.Json;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

class TrackedEvent extends TrackedItem {

    private String mName;
    private JSONObject mData;

    /**
     * Constructors chain to the full one; a missing date becomes now and missing data becomes an
     * empty object.
     */
    public TrackedEvent(String name) {
        this(name, new Date());
    }

    public TrackedEvent(String name, Date date) {
        this(name, date, new JSONObject());
    }

    public TrackedEvent(String name, JSONObject data) {
        this(name, new Date(), data);
    }

    public TrackedEvent(String name, Date date, JSONObject data) {
        super(date);
        mName = name;
        mData = data;
    }

    /**
     * Returns this for chaining. Location values are first converted with Json.serializeLocation,
     * and putOpt skips the entry when name or value is null. A JSONException, such as one for a
     * NaN number, is rethrown unchecked.
     */
    public TrackedEvent addParam(String name, Object value) {
        if (getRecorded())
            throw new IllegalStateException("Cannot change parameters after recording");
        try {
            if (value instanceof Location) {
                value = Json.serializeLocation((Location) value);
            }
            mData.putOpt(name, value);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return this;
    }

    public String getName() {
        return mName;
    }

    public JSONObject getData() {
        return mData;
    }

    @Override
    TrackedItemManager getTrackedItemManager() {
        return TrackedEventsManager.getInstance();
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("eventString", mName);
        // eventDate is in whole seconds, so 1500 ms becomes 1.
        jsonObject.put("eventDate", getDate().getTime() / 1000);
        // Data passed as null to the constructor leaves the key out.
        if (mData != null)
            jsonObject.put("data", mData);

        return jsonObject;
    }

    private static JSONObject toJson(Location location) {
        return null;
    }
}
