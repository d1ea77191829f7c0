package se.pridatra.palette.api;

/**
 * One point in time, read in the device's calendar.
 */
public interface CacheItem {
  public int getYear();

  /** Zero-based: January is 0. */
  public int getMonth();

  public int getDayOfMonth();

  /** Sunday is 1, Saturday is 7. */
  public int getDayOfWeek();

  public int getHourOfDay();

  public int getHour12();

  public int getMinute();

  public int getSecond();

  public long getUnixSeconds();

  public long getMillis();

  public boolean isPm();
}
