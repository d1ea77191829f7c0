/*
 * Produces CalendarTime values for the present moment or for a given epoch time in milliseconds.
 */
package se.pridatra.android.client.platform;

import java.util.Calendar;

import se.pridatra.palette.api.CacheItem;
import se.pridatra.palette.api.FrameSource;

public final class CalendarFactory implements FrameSource {
  @Override
  public final CacheItem nextFrame() {
    return new CalendarTime(Calendar.getInstance());
  }

  @Override
  public final CacheItem currentFrame() {
    // Uses Long.MAX_VALUE milliseconds, the latest instant that can be represented, not the
    // present time.
    return frameAt(Long.MAX_VALUE);
  }

  @Override
  public final CacheItem frameAt(long time) {
    return new CalendarTime(time);
  }
}
