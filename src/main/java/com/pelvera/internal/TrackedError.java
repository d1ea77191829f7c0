/*
 * An error record, built from a caught exception or from explicit fields. It is queued through
 * TrackedErrorsManager and serialized to JSON for the loggedErrors body.
 */
package com.pelvera.internal;

import com.pelvera.internal.utilities.DebugLog;

import java.util.Arrays;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

class TrackedError extends TrackedItem {

    public static final String TAG = "TrackedError";

    public static final String TYPE_JAVA_CAUGHT = "JavaCaughtError";

    private String mMessage;
    private String mType;
    private String mSource;
    private Integer mLineNumber;
    private Integer mColumnNumber;
    private String mStackTrace;

    /**
     * Only the top stack frame supplies source and line number, and column number stays null. An
     * exception with no frames leaves source, line and stack trace null.
     */
    public TrackedError(Exception e) {
        super(new Date());
        mMessage = e.getMessage();
        mType = TYPE_JAVA_CAUGHT;
        if (e.getStackTrace() != null && e.getStackTrace().length > 0) {
            StackTraceElement trace = e.getStackTrace()[0];
            // Joins file, class, method and line with spaces, e.g. "Foo.java com.x.Foo run 42".
            mSource = trace.getFileName() + " " + trace.getClassName() + " " + trace.getMethodName() + " " + trace.getLineNumber();
            mLineNumber = trace.getLineNumber();
            mStackTrace = Arrays.toString(e.getStackTrace());
        }
        DebugLog.e(TAG, "New TrackedError", e);
    }

    public TrackedError(String message, String type, String source, Integer lineNumber, Integer columnNumber, String stackTrace, Date date) {
        // The given date is kept as the error's time instead of now.
        super(date);
        mMessage = message;
        mType = type;
        mSource = source;
        mLineNumber = lineNumber;
        mColumnNumber = columnNumber;
        mStackTrace = stackTrace;
        DebugLog.e(TAG, "New TrackedError: " + message);
    }

    public String getMessage() {
        return mMessage;
    }

    public String getStackTrace() {
        return mStackTrace;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject obj = new JSONObject();
        // timestamp is milliseconds since the epoch, unlike TrackedEvent's seconds. In org.json,
        // putting a null value removes the key, so unset fields are left out rather than sent as
        // null.
        obj.put("timestamp", getDate().getTime());
        obj.put("message", mMessage);
        obj.put("type", mType);
        obj.put("source", mSource);
        obj.put("lineNumber", mLineNumber);
        obj.put("columnNumber", mColumnNumber);
        obj.put("stackTrace", mStackTrace);
        return obj;
    }

    @Override
    TrackedItemManager getTrackedItemManager() {
        return TrackedErrorsManager.getInstance();
    }
}
