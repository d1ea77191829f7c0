package com.pelvera.internal;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The date and parameters can change only until the item is recorded; the manager decides storage
 * and sending.
 */
abstract class TrackedItem {
    private Date mDate;
    private boolean mRecorded = false;

    public TrackedItem() {
        this(new Date());
    }

    public TrackedItem(Date date) {
        mDate = date;
    }

    /** Records this item with its tracked item manager */
    public void record() {
        record(false);
    }

    /** Records this item with its tracked item manager */
    public void record(boolean overflow) {
        // A second record call is not repeated; an error item is recorded in its place.
        if (getRecorded()) {
            // Already recorded; record an error instead of recording this item again
            new TrackedError(new RuntimeException("Attempted to record an already recorded TrackedItem")).record();
            return;
        }
        // The overflow flag is passed to the manager unchanged.
        getTrackedItemManager().record(this, overflow);
    }

    public Date getDate() {
        return mDate;
    }

    public boolean getRecorded() {
        return mRecorded;
    }

    /**
     * Setting this flag freezes setDate and, in TrackedEvent, addParam.
     */
    public void setRecorded(boolean recorded) {
        mRecorded = recorded;
    }

    public TrackedItem setDate(Date date) {
        if (mRecorded)
            throw new IllegalStateException("Cannot change parameters after recording");
        mDate = date;
        return this;
    }

    abstract TrackedItemManager getTrackedItemManager();

    abstract JSONObject toJson() throws JSONException;

}
