/*
 * Holds one process-wide loader, created lazily as a ThreadedDataLoader with two worker threads
 * and no placeholder cache, and dropped by shutdown so the next getInstance builds a fresh one.
 * Callers queue download jobs through the enqueue variants, tagging each with view and job ids and
 * a listener.
 */
package prirotor.config;

import prirotor.jobs.Job;
import prirotor.placeholder.Placeholder;

/**
 * An interface for downloading data.
 */
public abstract class DataLoader {

  /**
   * NULL_SOURCE and SOURCE_EVENT reuse the job event keys, so they compare equal to Job.DATA_EVENT
   * and Job.STREAM_EVENT.
   */
  public static final Object NULL_SOURCE = Job.DATA_EVENT;

  /**
   * Type: Image
   */
  public static final Object IMAGE_EVENT = "DataLoader.IMAGE_EVENT";

  public static final Object SOURCE_EVENT = Job.STREAM_EVENT;

  public static final Object PROGRESS_EVENT =
      "DataLoader.PROGRESS_EVENT";

  public static final Object PROGRESS_DONE_EVENT =
      "DataLoader.PROGRESS_DONE_EVENT";

  private static int threadCount = 2;

  private static Placeholder cache = null;


  public static void ensureInstance() {
    if(instance == null) instance = new ThreadedDataLoader(threadCount, cache);
  }

  /**
   * Package-private, so only classes in this package can subclass it.
   */
  DataLoader() {}

  public static synchronized DataLoader getInstance() {
    if(instance == null) ensureInstance();
    return instance;
  }

  /**
   * Stops the workers, passing finish through, then clears the instance; isActive reports false
   * until getInstance runs again.
   */
  public static synchronized void shutdown(boolean finish) {
    if(instance != null) {
      instance.stopWorkers(finish);
      instance = null;
    }
  }

  public static synchronized boolean isActive() {
    return instance != null;
  }

  public abstract void enqueue(String viewId, String jobId, boolean active, String streamId, byte priority, DataListener callback, Object src);
  public abstract void enqueue(String viewId, String jobId, boolean active, String streamId, byte priority, DataListener callback, Object src, Placeholder restoreFrom, boolean cache);
  public abstract void enqueue(String viewId, String jobId, boolean active, DataListener callback, Object src);
  public abstract void enqueue(String viewId, String jobId, boolean active, DataListener callback, Object src, Placeholder restoreFrom, String deserializer, boolean useCurrentValues);
  public abstract void enqueueUncached(String viewId, String jobId, boolean active, DataListener callback, Object src);
  public abstract Placeholder getDefaults();

  private static ThreadedDataLoader instance = null;

}
