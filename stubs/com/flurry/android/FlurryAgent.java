package com.flurry.android;

import java.util.HashMap;
import java.util.Map;

import android.os.SystemClock;
import android.util.Log;

/**
 * Stand-in for the Flurry analytics agent (com.flurry.android.FlurryAgent). Nothing is sent
 * anywhere: the agent keeps the session (the events logged so far and the timed events still
 * open) and writes each event to the Android log under the tag "FlurryAgent".
 */
public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    /** Number of events logged in this session. */
    private static int eventCount = 0;
    /** Start times, by event name, of the timed events not yet ended. */
    private static final Map<String, Long> timedEvents = new HashMap<String, Long>();

    private FlurryAgent() {
    }

    public static void logEvent(String eventId) {
        record(eventId, null, false);
    }

    public static void logEvent(String eventId, boolean timed) {
        record(eventId, null, timed);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        record(eventId, parameters, false);
    }

    /**
     * Ends a timed event and logs how long it ran; an event that was not started as timed is
     * logged as such.
     */
    public static synchronized void endTimedEvent(String eventId) {
        Long start = timedEvents.remove(eventId);
        if (start == null) {
            Log.w(TAG, "endTimedEvent: no timed event \"" + eventId + "\" is open");
        } else {
            Log.i(TAG, "Ended \"" + eventId + "\" after " + (SystemClock.elapsedRealtime() - start) + " ms");
        }
    }

    private static synchronized void record(String eventId, Map<String, String> parameters, boolean timed) {
        eventCount++;
        if (timed) {
            timedEvents.put(eventId, SystemClock.elapsedRealtime());
        }
        Log.i(TAG, "Event " + eventCount + ": \"" + eventId + "\""
                + (parameters != null ? " " + parameters : "")
                + (timed ? " (timed)" : ""));
    }
}
