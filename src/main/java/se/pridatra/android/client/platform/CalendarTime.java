/*
 * Exposes the date and time fields of a wrapped java.util.Calendar. A Calendar built from
 * milliseconds uses the default time zone. A passed-in Calendar object is kept itself, so later
 * changes to it show through.
 */
package se.pridatra.android.client.platform;

import java.util.Calendar;
import java.util.Date;

import se.pridatra.palette.api.CacheItem;

public final class CalendarTime implements CacheItem {
  private Calendar calendar;

  public CalendarTime(Calendar calendar) {
    this.calendar = calendar;
  }

  public CalendarTime(long time) {
    Date date = new Date(time);
    calendar = Calendar.getInstance();
    calendar.setTime(date);
  }

  @Override
  public final int getYear() {
    return calendar.get(Calendar.YEAR);
  }

  @Override
  public final int getMonth() {
    // Zero-based, because Calendar.MONTH counts January as 0.
    return calendar.get(Calendar.MONTH);
  }

  @Override
  public final int getDayOfMonth() {
    return calendar.get(Calendar.DAY_OF_MONTH);
  }

  @Override
  public final int getDayOfWeek() {
    // Follows Calendar numbering, with Sunday as 1 and Saturday as 7.
    return calendar.get(Calendar.DAY_OF_WEEK);
  }

  @Override
  public final int getHourOfDay() {
    return calendar.get(Calendar.HOUR_OF_DAY);
  }

  @Override
  public final int getHour12() {
    // Ranges from 0 to 11, so noon and midnight both give 0.
    return calendar.get(Calendar.HOUR);
  }

  @Override
  public final int getMinute() {
    return calendar.get(Calendar.MINUTE);
  }

  @Override
  public final int getSecond() {
    return calendar.get(Calendar.SECOND);
  }

  @Override
  public final long getUnixSeconds() {
    // Integer division truncates toward zero, so -1500 ms gives -1, not -2.
    return getMillis() / 1000;
  }

  @Override
  public final long getMillis() {
    return calendar.getTime().getTime();
  }

  @Override
  public final boolean isPm() {
    return calendar.get(Calendar.AM_PM) == 1;
  }
}
