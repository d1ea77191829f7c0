package com.pelvera.internal;

import com.pelvera.internal.utilities.Json;
import com.pelvera.internal.utilities.SerializationException;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Superclass for an object that is meant to be stored in memory for a period of time
 *
 * @param <T> the type of object this is
 */
abstract class CachedObject<T> implements DiskBackedCache.DiskCachable<T>, Serializable {
    /**
     * The time this object was received; expiration is measured from it.
     */
    protected Date mTimeReceived;

    /**
     * The receive time defaults to now, so expiration counts from construction.
     */
    public CachedObject() {
        this(new Date());
    }

    public CachedObject(Date timeReceived) {
        mTimeReceived = timeReceived;
    }

    /**
     * Checks to see whether this request is expired or not
     *
     * @return true if this object is expired, false if not
     */
    public boolean isExpired() {
        return isExpiredAtTime(new Date());
    }

    /**
     * Checks to see if this request is expired or not at a given time
     * @param time the time to check against
     * @return true if this object is expired at the given time, false if not
     */
    public boolean isExpiredAtTime(Date time) {
        // Strictly later: at exactly the expiration instant the object is still valid.
        return (time.getTime() > getExpirationDate().getTime());
    }

    /**
     * Gets the expiration date for this request object
     *
     * @return a date object indicating when this response is expected to be invalid
     */
    public Date getExpirationDate() {
        // For example, received at 1,000,000 ms with a max age of 60 s, it expires at 1,060,000
        // ms.
        return new Date(mTimeReceived.getTime() + (getMaxAgeSeconds() * 1000));
    }

    /**
     * Implemented by subclasses to set the expiration time
     * @return the time in seconds for this object before it is considered expired
     */
    public abstract int getMaxAgeSeconds();

    public String serializeToString() {
        final String serializedString;

        try {
            final JSONObject json = (JSONObject) Json.serialize(this);
            if (mTimeReceived != null) {
                // Stored as epoch milliseconds under a key that deserializeFromString strips
                // before generic deserialization.
                json.put("timeReceived", mTimeReceived.getTime());
            }
            serializedString = json.toString();
        } catch (JSONException|SerializationException e) {
            (new TrackedError(e)).record();
            // Serialization failures are recorded and reported to callers as null rather than
            // thrown.
            return null;
        }

        return serializedString;
    }

    public DiskBackedCache.DiskCachable<T> deserializeFromString(String data) throws ClassNotFoundException {
        try {
            final JSONObject jsonObject = new JSONObject(data);
            final T result;

            // A missing timestamp defaults to now, so such an entry counts as freshly received.
            mTimeReceived = new Date(jsonObject.optLong("timeReceived", (new Date()).getTime()));

            if (jsonObject.has("timeReceived")) {
                jsonObject.remove("timeReceived");
            }

            //noinspection unchecked
            result = (T) Json.deserialize(this.getClass(), jsonObject);
            CachedObject object = (CachedObject) result;
            // The timestamp is copied onto the new instance as well as this one, since the
            // stripped key never reaches Json.deserialize.
            object.mTimeReceived = mTimeReceived;

            return (DiskBackedCache.DiskCachable<T>) result;
        } catch (JSONException|SerializationException e) {
            // Parse failures reach callers as ClassNotFoundException, the only checked exception
            // this method declares.
            throw new ClassNotFoundException("Could not deserialize object", e);
        }
    }
}
