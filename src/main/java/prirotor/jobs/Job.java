/*
 * A data request made of URL parts, priority, cache and listener, which can chain further jobs
 * through a private singly linked list. deliver and deliverText walk that chain starting at this
 * job and hand the payload or the failure text to each job's listener. The event type comes from
 * each job's own streamMode. A listener that throws is logged through reportError, and the walk
 * continues with the next job.
 */
package prirotor.jobs;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import com.app.logging.Logger;
import prirotor.config.DataListener;
import prirotor.placeholder.Placeholder;

public final class Job {
  private static final Logger LOG = Logger.forTag("prirotor.misc.internal.Job");

  public static final Object DATA_EVENT = "DataLoader.DATA_EVENT";

  public static final Object STREAM_EVENT = "DataLoader.STREAM_EVENT";

  /**
   * Static, so it is shared by all jobs: the cache error is logged at most once per class load.
   */
  private static boolean errorLogged = false;

  public boolean streamMode = false;

  public boolean replyEnabled = true;

  public boolean cacheEnabled = true;

  public String key;

  public byte priority = 4;

  private Job next = null;

  public final Placeholder cache;

  public final String baseUrl;

  public final String suffix;

  private Object callbackKey;

  public final boolean cacheable;

  private DataListener listener;

  public Job(final Placeholder cache, final String baseUrl, final String suffix,
    final Object callbackKey, final boolean cacheable, final DataListener listener) {
    this.cache = cache;
    this.baseUrl = baseUrl;
    this.suffix = suffix;
    this.callbackKey = callbackKey;
    this.cacheable = cacheable;
    this.listener = listener;
  }

  public final String getUrl() {
    return this.baseUrl + this.suffix;
  }

  public final int deliver(final byte[] data, final boolean earlyAuth) {
    Job ld = this;

    // The cache branch runs only with a cache, early authorization and a priority other than the
    // default 4.
    if (ld.cache != null && earlyAuth && ld.priority != 4) {
      try {
        /* caching of the received data is disabled */
        if (false) {
          throw (IOException) null;
        }
      } catch (final IOException e) {
        if (!errorLogged) {
          LOG.errorWithCause("DataLoader.cacheAndSendReply", e);
        }

        errorLogged = true;
      }
    }

    // A do-while loop, so this job's listener is always served before any linked job.
    do {
      /* send data to listeners */
      if (ld.listener != null) {
        /* give lower priority threads a chance to run */
        Thread.yield();

        final Object type = ld.streamMode ? STREAM_EVENT : DATA_EVENT;

        try {
          if (ld.streamMode) {
            // Each stream-mode listener gets a new stream over the same array, so every reader
            // starts at byte 0.
            ld.listener.onEvent(type, ld.callbackKey, ld.baseUrl, new ByteArrayInputStream(data));
          } else {
            ld.listener.onEvent(type, ld.callbackKey, ld.baseUrl, data);
          }
        } catch (final Throwable t) {
          reportError(type, ld, t);
        }
      }

      /* proceed with next registered callback */
      ld = ld.next;
    } while (ld != null);

    // The full length is returned whatever the listeners did.
    return data.length;
  }

  public final void deliverText(final String text) {
    Job ld = this;

    do {
      /* send data to listeners */
      if (ld.listener != null) {
        final Object type = ld.streamMode ? STREAM_EVENT : DATA_EVENT;

        try {
          ld.listener.onFailure(type, ld.callbackKey, ld.baseUrl, text);
        } catch (final Throwable t) {
          reportError(type, ld, t);
        }
      }

      /* proceed with next registered callback */
      ld = ld.next;
    } while (ld != null);
  }

  /**
   * The message names the event type, the listener's class and the base URL. This requires a
   * non-null listener, which both callers check first.
   */
  private static void reportError(final Object eventType, final Job ld, final Throwable t) {
    final StringBuffer buffer =
      new StringBuffer("DataLoader callback error").append(", t: " + eventType).append(
        ", r: " + ld.listener.getClass().getName()).append(", u: " + ld.baseUrl);

    LOG.errorWithCause(buffer.toString(), t);
  }

  /**
   * Inserts ld directly after this job and drops any chain ld had. For example, A.link(B) then
   * A.link(C) gives A→C→B.
   */
  public final void link(final Job ld) {
    ld.next = this.next;
    this.next = ld;
  }

}
