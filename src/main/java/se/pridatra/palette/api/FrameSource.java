package se.pridatra.palette.api;

/**
 * Makes points in time.
 */
public interface FrameSource {
  /** Now. */
  public CacheItem nextFrame();

  public CacheItem currentFrame();

  /** The given epoch milliseconds. */
  public CacheItem frameAt(long time);
}
