/*
 * Polls an update URL for content in a loop. Each request adds a fixed sdkVersion and, once known,
 * the last timestamp as query parameters. A successful body is parsed into a TurboResponse: html,
 * options and venue go to the callback when html or venue is present, and the timestamp is stored.
 * The next request goes out at once only when the response's retry flag is true. Parse failures
 * and request errors both lead to another request after 5 seconds on the service thread, and
 * stop() ends the loop through a flag that issueRequest checks.
 */
package com.pelvera.internal;

import android.net.Uri;

import com.pelvera.internal.utilities.DebugLog;
import com.pelvera.internal.utilities.Json;
import com.pelvera.internal.utilities.SerializationException;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks in with a given url for an html string
 * for Turbo to use.
 */
class TurboUpdater {

  private static final String TAG = "TurboUpdater";

  public interface Callback {
    void onUpdate(String html, Map<String, String> options, VenueResponse.VenueInfo venueDescription);
  }

  String mUpdateUrl = null;
  Callback mCallback = null;
  /**
   * Taken from the last response that had one and sent back as the timestamp query parameter on
   * every later request; null until then, so the first request has none.
   */
  Long mTimestamp = null;

  /**
   * Delayed retries scheduled by onException are not cancelled, so this flag is what makes them
   * return without a request after stop().
   */
  private boolean mStopped = false;
  private Future<?> mFuture;

  public TurboUpdater(String updateUrl, Callback callback) {
    if(updateUrl == null || updateUrl.isEmpty() || callback == null)
      throw new IllegalArgumentException("Update URL and callback are required");

    mUpdateUrl = updateUrl;
    mCallback = callback;

    mFuture = null;
  }

  /**
   * Clears the stop flag and cancels any request still in flight before issuing a new one.
   */
  public void start() {
    mStopped = false;
    if(mFuture != null && !mFuture.isDone()) {
      mFuture.cancel(true);
      mFuture = null;
    }

    issueRequest();
  }

  final void issueRequest() {
    if(mStopped) {
      return;
    }

    Uri.Builder builder = Uri.parse(mUpdateUrl).buildUpon();
    builder.appendQueryParameter("sdkVersion", "1.1.6");

    if(mTimestamp != null) {
      builder.appendQueryParameter("timestamp", String.valueOf(mTimestamp));
    }

    final String url = builder.build().toString();

    // The returned future is kept so that start() and stop() can cancel this request.
    mFuture = WebRequestManager.getInstance().get(url, new WebRequestManager.WebCallback() {
      @Override
      public void onSuccess(String body, Map<String, List<String>> headers) {
        // request again unless the server says not to retry
        boolean retry = true;

        try {
          TurboResponse response = Json.deserialize(TurboResponse.class, new JSONObject(body));

          if(response.venueDescription != null || response.html != null) {
            DebugLog.i(TAG, "Got updated content from url: " + url);
            mCallback.onUpdate(response.html, response.contentOptions, response.venueDescription);
          }

          if(response.timestamp != null) {
            mTimestamp = Long.valueOf(response.timestamp);
          }

          // A false value from the server ends polling until start() is called again.
          retry = response.retry;
        } catch (SerializationException e) {
          new TrackedError(e).record();
          retry = false;
          // Calling onException here schedules a retry 5 seconds later, so a malformed body still
          // leads to another request even though retry is false.
          onException(e);
        } catch (JSONException e) {
          new TrackedError(e).record();
          retry = false;
          onException(e);
        } finally {
          // Runs after the catch blocks as well, but they set retry to false, so after a parse
          // failure only the delayed retry from onException remains.
          if(retry) {
            issueRequest();
          }
        }
      }

      @Override
      public void onException(Exception e) {
        DebugLog.e(TAG, "Could not load content from update url: " + mUpdateUrl, e);
        XoneService.runOnServiceThread(new Runnable() {
          @Override
          public void run() {
            issueRequest();
          }
        }, 5, TimeUnit.SECONDS);
      }
    }).withReadTimeout(ConfigManager.getInstance().turboReadTimeout).send();
  }

  public void stop() {
    if(mFuture != null && !mFuture.isDone()) {
      mFuture.cancel(true);
      mFuture = null;
    }
    mStopped = true;
  }

  static class TurboResponse {
    public Map<String, String> contentOptions;
    public String html;
    public boolean retry;
    public String timestamp;
    public VenueResponse.VenueInfo venueDescription;

    private TurboResponse() {}
  }
}
