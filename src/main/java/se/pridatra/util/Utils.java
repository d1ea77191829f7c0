package se.pridatra.util;

import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import se.pridatra.gps.Core;
import se.pridatra.palette.api.AppServices;
import se.pridatra.palette.api.CacheItem;
import se.pridatra.palette.api.FrameSource;
import se.pridatra.palette.api.Strings;
import se.pridatra.model.GpsFix;
import se.pridatra.core.request.CountingDataInputStream;
import se.pridatra.core.request.ProtocolWriter;

/**
 * Tools for formatting text, dates, distances and error messages.
 */

public abstract class Utils {

	/**
	 * Entry i holds the cosine of i whole degrees, so 0 gives 1.0, 60 gives 0.5 and 90 gives 0.0;
	 * the second half repeats the first in reverse to cover angles past 180.
	 */
	static final float[] sineTable = {
		  1.00000f,  0.99985f,  0.99939f,  0.99863f,  0.99756f,  0.99619f,  0.99452f,  0.99255f,
		  0.99027f,  0.98769f,  0.98481f,  0.98163f,  0.97815f,  0.97437f,  0.97030f,  0.96593f,
		  0.96126f,  0.95630f,  0.95106f,  0.94552f,  0.93969f,  0.93358f,  0.92718f,  0.92050f,
		  0.91355f,  0.90631f,  0.89879f,  0.89101f,  0.88295f,  0.87462f,  0.86603f,  0.85717f,
		  0.84805f,  0.83867f,  0.82904f,  0.81915f,  0.80902f,  0.79864f,  0.78801f,  0.77715f,
		  0.76604f,  0.75471f,  0.74314f,  0.73135f,  0.71934f,  0.70711f,  0.69466f,  0.68200f,
		  0.66913f,  0.65606f,  0.64279f,  0.62932f,  0.61566f,  0.60182f,  0.58779f,  0.57358f,
		  0.55919f,  0.54464f,  0.52992f,  0.51504f,  0.50000f,  0.48481f,  0.46947f,  0.45399f,
		  0.43837f,  0.42262f,  0.40674f,  0.39073f,  0.37461f,  0.35837f,  0.34202f,  0.32557f,
		  0.30902f,  0.29237f,  0.27564f,  0.25882f,  0.24192f,  0.22495f,  0.20791f,  0.19081f,
		  0.17365f,  0.15643f,  0.13917f,  0.12187f,  0.10453f,  0.08716f,  0.06976f,  0.05234f,
		  0.03490f,  0.01745f,  0.00000f, -0.01745f, -0.03490f, -0.05234f, -0.06976f, -0.08716f,
		 -0.10453f, -0.12187f, -0.13917f, -0.15643f, -0.17365f, -0.19081f, -0.20791f, -0.22495f,
		 -0.24192f, -0.25882f, -0.27564f, -0.29237f, -0.30902f, -0.32557f, -0.34202f, -0.35837f,
		 -0.37461f, -0.39073f, -0.40674f, -0.42262f, -0.43837f, -0.45399f, -0.46947f, -0.48481f,
		 -0.50000f, -0.51504f, -0.52992f, -0.54464f, -0.55919f, -0.57358f, -0.58779f, -0.60182f,
		 -0.61566f, -0.62932f, -0.64279f, -0.65606f, -0.66913f, -0.68200f, -0.69466f, -0.70711f,
		 -0.71934f, -0.73135f, -0.74314f, -0.75471f, -0.76604f, -0.77715f, -0.78801f, -0.79864f,
		 -0.80902f, -0.81915f, -0.82904f, -0.83867f, -0.84805f, -0.85717f, -0.86603f, -0.87462f,
		 -0.88295f, -0.89101f, -0.89879f, -0.90631f, -0.91355f, -0.92050f, -0.92718f, -0.93358f,
		 -0.93969f, -0.94552f, -0.95106f, -0.95630f, -0.96126f, -0.96593f, -0.97030f, -0.97437f,
		 -0.97815f, -0.98163f, -0.98481f, -0.98769f, -0.99027f, -0.99255f, -0.99452f, -0.99619f,
		 -0.99756f, -0.99863f, -0.99939f, -0.99985f, -1.00000f,
		-0.99985f, -0.99939f, -0.99863f, -0.99756f, -0.99619f, -0.99452f, -0.99255f, -0.99027f,
		-0.98769f, -0.98481f, -0.98163f, -0.97815f, -0.97437f, -0.97030f, -0.96593f, -0.96126f,
		-0.95630f, -0.95106f, -0.94552f, -0.93969f, -0.93358f, -0.92718f, -0.92050f, -0.91355f,
		-0.90631f, -0.89879f, -0.89101f, -0.88295f, -0.87462f, -0.86603f, -0.85717f, -0.84805f,
		-0.83867f, -0.82904f, -0.81915f, -0.80902f, -0.79864f, -0.78801f, -0.77715f, -0.76604f,
		-0.75471f, -0.74314f, -0.73135f, -0.71934f, -0.70711f, -0.69466f, -0.68200f, -0.66913f,
		-0.65606f, -0.64279f, -0.62932f, -0.61566f, -0.60182f, -0.58779f, -0.57358f, -0.55919f,
		-0.54464f, -0.52992f, -0.51504f, -0.50000f, -0.48481f, -0.46947f, -0.45399f, -0.43837f,
		-0.42262f, -0.40674f, -0.39073f, -0.37461f, -0.35837f, -0.34202f, -0.32557f, -0.30902f,
		-0.29237f, -0.27564f, -0.25882f, -0.24192f, -0.22495f, -0.20791f, -0.19081f, -0.17365f,
		-0.15643f, -0.13917f, -0.12187f, -0.10453f, -0.08716f, -0.06976f, -0.05234f, -0.03490f,
		-0.01745f, -0.00000f,  0.01745f,  0.03490f,  0.05234f,  0.06976f,  0.08716f,  0.10453f,
		 0.12187f,  0.13917f,  0.15643f,  0.17365f,  0.19081f,  0.20791f,  0.22495f,  0.24192f,
		 0.25882f,  0.27564f,  0.29237f,  0.30902f,  0.32557f,  0.34202f,  0.35837f,  0.37461f,
		 0.39073f,  0.40674f,  0.42262f,  0.43837f,  0.45399f,  0.46947f,  0.48481f,  0.50000f,
		 0.51504f,  0.52992f,  0.54464f,  0.55919f,  0.57358f,  0.58779f,  0.60182f,  0.61566f,
		 0.62932f,  0.64279f,  0.65606f,  0.66913f,  0.68200f,  0.69466f,  0.70711f,  0.71934f,
		 0.73135f,  0.74314f,  0.75471f,  0.76604f,  0.77715f,  0.78801f,  0.79864f,  0.80902f,
		 0.81915f,  0.82904f,  0.83867f,  0.84805f,  0.85717f,  0.86603f,  0.87462f,  0.88295f,
		 0.89101f,  0.89879f,  0.90631f,  0.91355f,  0.92050f,  0.92718f,  0.93358f,  0.93969f,
		 0.94552f,  0.95106f,  0.95630f,  0.96126f,  0.96593f,  0.97030f,  0.97437f,  0.97815f,
		 0.98163f,  0.98481f,  0.98769f,  0.99027f,  0.99255f,  0.99452f,  0.99619f,  0.99756f,
		 0.99863f,  0.99939f,  0.99985f
	};

	public static String urlEncode(String url) {

        return encodeUrl(url);

	}

    /**
     * Encodes through the modified UTF-8 bytes that writeUTF produces, so characters above 0x7f
     * come out as two or three percent-escaped bytes. Letters, digits and . - * _ are kept as they
     * are, a space becomes '+', and '#' is dropped.
     */
    private static String encodeUrl(String url) {

        StringBuffer b = new StringBuffer();
        CountingDataInputStream in = null;

        // An IOException ends the loop silently, and whatever has been encoded up to that point is
        // returned.
        try {

            ProtocolWriter w = new ProtocolWriter();

            w.writeUTF(url);

            in = new CountingDataInputStream(w.toByteArray(), false);

            // Skip the length prefix written by writeUTF
            in.read();
            in.read();

            // read() returns -1 at the end of the bytes, which ends the loop.
            int ch = in.read();

            while (ch >= 0) {

                if ((ch >= 'a' && ch <= 'z') ||
                    (ch >= 'A' && ch <= 'Z') ||
                    (ch >= '0' && ch <= '9') ||
                    (ch == '.' || ch == '-' || ch == '*' || ch == '_')) {

                    b.append((char)ch);

                } else if (ch == ' ') {

                    b.append('+');

                } else if (ch == '#') {

                    // Leave out "#"

                } else {

                    // The lead byte gives the sequence length: below 0x80 is one byte, below 0xe0
                    // is two and below 0xf0 is three. writeUTF never writes longer sequences.
                    if (ch < 0x80) {

                        appendPercentEscape(ch, b);

                    } else if (ch < 0xe0) {

                        appendPercentEscape(ch, b);
                        appendPercentEscape(in.read(), b);

                    } else if (ch < 0xf0) {

                        appendPercentEscape(ch, b);
                        appendPercentEscape(in.read(), b);
                        appendPercentEscape(in.read(), b);
                    }
                }

                ch = in.read();
            }

        } catch (IOException e) {
        }

        return b.toString();
    }

    /**
     * Writes two lowercase hex digits for byte values, so '/' (0x2f) becomes "%2f" and 0x0a
     * becomes "%0a".
     */
    private static void appendPercentEscape(int code, StringBuffer b) {

        b.append('%');

        if (code < 0x10) {
            b.append('0');
        }

        b.append(Integer.toHexString(code));

    }

	/**
	 * Fast cosine function.
	 * 
	 * @param degrees angle in degrees, positive or negative
	 * 
	 * @return the cosine of the angle
	 */
	
    public static final float sin(float degrees) {

        while (degrees >= 360f) {
            degrees -= 360f;
        }

        if (degrees < 0) {
            degrees = 0 - degrees;
        }

        // Adding 0.5 before truncating rounds to the nearest whole degree, so 59.6 reads entry 60.
        return sineTable[(int)(degrees+0.5f) % 360];
    }

	/**
	 * Fast cosine function.
	 * 
	 * @param degrees angle in degrees, positive or negative
	 * 
	 * @return the cosine of the angle
	 */

    public static final float sinIndex(float degrees) {

        int i = (int)degrees;

        if (i < 0) {
            i += 360;
        } else if (i >= 360) {
            i -= 360;
        }

        return sineTable[i];
    }

    /**
     * Fast sine function, looked up in the cosine table shifted by 90 degrees.
     * 
     * @param degrees angle in degrees, positive or negative
     * 
     * @return the sine of the angle
     */

    public static final float cos(float degrees) {
        // Shifts the angle by a quarter turn into the cosine table, which yields the sine. For
        // example, 90 reads entry 0 and gives 1.0.
        return sinIndex(degrees < 0 ? 270f + degrees : degrees - 90f);
    }

    /**
     * Checks two objects for equality. This is the same method
     * as <code>equals</code>, except for the fact that it can 
     * handle null references.
     *
     * @return true if both objects are null or if both are valid
     * 		   references and are equal, and false otherwise.
     */

    public static final boolean equalsNullSafe(Object o1, Object o2) {
        return o1 == null ? o2 == null : o1.equals(o2);
    }

    /**
     * Strip separators from a string. Removes ' ', '-' and newlines.
     *
     * @param s the original string
     * @return the string with separators removed
     */

    public static String stripSeparators(String s) {

        int length = s.length();
        StringBuffer buffer = new StringBuffer(length);

        for (int i=0; i<length; i++) {

            char c = s.charAt(i);

            if (c != ' ' && c != '-' &&
                    c != '\n' && c != (char)11 && c != '\r') {

                buffer.append(c);
            }
        }

        return buffer.toString();
    }

    /**
     * Simple comparison method, avoids null pointer exceptions.
     *
     * @return true if both objects are null or equal
     */

    public static final boolean equalsSafe(Object o1, Object o2) {
       return o1 == null ? o2 == null : o1.equals(o2);
    }

    /**
     * Reads lines from a stream until reaching the end and constructs
     * a property table from that. Lines should be formatted as: "key: value".
     * The stream is closed afterwards.
     *
     * @param in stream to read from
     */

    public static Hashtable parseProperties(CountingDataInputStream in)
    throws IOException {

        Hashtable table = new Hashtable();
        StringBuffer b = new StringBuffer();
        boolean finished = false;

        while (!finished) {

            b.setLength(0);

            String key = null;
            int c = in.read();

            // Text with no colon is carried over into the next key, newlines included, because
            // this loop only stops at ':' or at the end of the stream.
            while (c != -1) {

                if ((char)c != ':') {

                    b.append((char)c);

                } else {

                    key = b.toString().trim();
                    b.setLength(0);

                    break;
                }

                c = in.read();
            }

            // A key with no colon before the end of the stream is discarded.
            if (c != -1) {

                c = in.read();

                while (c != -1 && c != '\n') {
                    b.append((char)c);
                    c = in.read();
                }

                finished = c == -1;

                String value = b.toString().trim();

                // Hashtable.put replaces earlier entries, so for a duplicate key the last one
                // wins.
                table.put(key, value);

            } else {
                break;
            }
        }

        // The stream is closed only on a normal return. An IOException from read() propagates
        // before this point.
        in.close();

        return table;
    }

    /**
     * Builds a frame date at a certain time. Time in UTC.
     *
     * @param timestamp base time for the date, in seconds
     * @param offsetSeconds seconds for offsetting from the given timestamp
     *
     * @return the date with the time zone offset subtracted
     */

    public static final CacheItem dateAt(long timestamp, int offsetSeconds) {
        // Works in seconds and converts to milliseconds only at the end. For example, timestamp
        // 1000, offset 60 and a zone of +3600 ask for frame 1000 * (1000 + 60 - 3600).
        return AppServices.frames.frameAt(1000L * (offsetSeconds + timestamp -
                timeZoneOffsetSeconds()));
    }

    /**
     * Calculates the time zone offset in seconds.
     */

    public static int currentTimeSeconds() {
        return (int) (System.currentTimeMillis() / 1000L);
    }

    public static final int timeZoneOffsetSeconds() {

        Calendar calendar = Calendar.getInstance();
        TimeZone zone = calendar.getTimeZone();

        int y = calendar.get(Calendar.YEAR);
        int m = calendar.get(Calendar.MONTH);
        int d = calendar.get(Calendar.DAY_OF_MONTH);

        int day = calendar.get(Calendar.DAY_OF_WEEK);
        int mil = calendar.get(Calendar.MILLISECOND);

        return zone.getOffset(GregorianCalendar.AD, y, m, d, day, mil) / 1000;
    }

    /**
     * This method formats the date in the format yyyy-mm-dd.
     *
     * @param date the date to format
     *
     * @return the string with a representation of the date
     */

    public static final String formatDate(CacheItem date, boolean fullDate) {

        String str;
        // month() is zero-based, as in Calendar, hence the +1.
        int mon = date.getMonth() + 1;
        int day = date.getDayOfMonth();

        String spaceMon = mon < 10 ? "0" : "";
        String spaceDay = day < 10 ? "0" : "";

        // The Finnish branch writes day and month without zero padding, for example "5.3.2020",
        // while the other branch pads them.
        if (Core.getInstance().preferences.getLanguageCode().equals("fi")) {
            str = day + "." + mon + "." + date.getYear(); // Finnish format d.m.yyyy
        } else {
            str = date.getYear() + "-" + spaceMon + mon + "-" + spaceDay + day;
        }

        if (fullDate) {
            str += " " + formatTime(date);
        }

        return str;
    }

    /**
     * Formats a time span to show hours, minutes and possibly seconds.
     *
     * @param seconds the time to format in seconds
     * @param showSeconds always use the clock format, also when less than an hour
     * @param showType type of formatting to show, 0 for hours, minutes and seconds,
     * 	1 for only hours and minutes and 2 for hours and minutes, with seconds
     * 	added if both are zero
     *
     * @return a string with the time formatted
     */

    public static final String formatDuration(int seconds, boolean showSeconds,
                                              int showType) {

    	int minutes = seconds / 60;
    	int hours = minutes / 60; 
    	int secs = seconds - minutes * 60;
    	int mins = minutes - hours  * 60;

        StringBuffer b = new StringBuffer(6);

        // Under an hour, with showType 1 or 2 and showSeconds false, only the minutes and a unit
        // word are shown, for example "2 " plus the unit.
        if (hours == 0 && showType != 0 && !showSeconds) {
            b.append(mins);
            b.append(" ");
            b.append(AppServices.strings.lookupString(24));
        } else {
            b.append(hours);
            b.append(mins < 10 ? ":0" : ":");
            b.append(mins);
            // Seconds are appended for showType 0, or when the hours and minutes are both zero,
            // but never for showType 1.
            if ((mins == 0 && hours == 0 || showType == 0) && showType != 1) {
                b.append(secs < 10 ? ":0" : ":");
                b.append(secs);
            }
        }

        return b.toString();
    }

    /**
     * Formats a time span as days and hours, or hours and minutes
     * if less than a day.
     *
     * @param seconds the time to format in seconds
     *
     * @return a string with the time formatted
     */

    public static final String formatElapsed(int seconds) {

    	int minutes = seconds / 60;
    	int hours = minutes / 60; 
    	int days = hours / 24;
    	int mins = minutes - hours  * 60;
    	int hs = hours - 24 * days;

        StringBuffer b = new StringBuffer(6);

        if (days == 0) {
            if (hs == 0) {
                b.append(mins);
                b.append(AppServices.strings.lookupString(24));
            } else {
                b.append(hs);
                b.append(AppServices.strings.lookupString(23)).append(" ");
                b.append(mins);
                b.append(AppServices.strings.lookupString(24));
            }
        } else {
            b.append(days);
            b.append(AppServices.strings.lookupString(22)).append(" ");
            b.append(hs);
            b.append(AppServices.strings.lookupString(23));
        }

        return b.toString();
    }

    /**
     * Formats a time string for presentation to the user.
     *
     * @param time the time to format, with the exact seconds
     *
     * @return the formatted date and time
     */

    public static final String formatTime(CacheItem time) {

        int min = time.getMinute();

        StringBuffer b = new StringBuffer(8);
        boolean twelve = Core.getInstance().preferences.isTime12h();

        int hours;

        if (twelve) { // 12 hour clock?

            hours = time.getHour12();

            // hour() runs 0..11, so noon reads 0 with pm and is shown as 12. Midnight stays "00"
            // with am.
            if (hours == 0 && time.isPm()) {
                hours = 12; // Show 12 for noon
            }

        } else {
            hours = time.getHourOfDay();
        }

        if (hours < 10) {
            b.append("0");
        }

        b.append(hours);
        b.append(min < 10 ? ":0" : ":");
        b.append(min);

        if (twelve) { // 12 hour clock?
            b.append(time.isPm() ? " pm" : " am");
        }

        return b.toString();
    }

	/**
	 * Format a distance for presentation to the user. Formats to
	 * kilometers or meters depending on the distance.
	 * <p>
	 * Shows one decimal if the value is at least one kilometer
	 * but not more than ten kilometers.
	 * <p>
	 * For small distances, decimals are skipped.
	 *
	 * @param distance the distance in meters
	 * @param useNauticalUnits not used
	 *
	 * @return a string with the distance formatted with unit
	 */

    public static final String formatDistance(float distance, boolean useNauticalUnits) {
        // The nautical flag is ignored, and this overload always uses the exact metric or imperial
        // format with a space.
        return formatDistance(distance, false, false, true);
    }

	/**
	 * Format a distance to a rounded string.
	 *
	 * @param distance the distance in meters
	 * @param useNauticalUnits not used
	 * @param preferImperial not used
	 *
	 * @return a string with the distance and a unit appended
	 */

    public static final String formatDistance(float distance,
                                              boolean useNauticalUnits, boolean preferImperial) {
        // Both flags are ignored, and this overload always delegates to the rounded
        // formatShortDistance.
        return formatDistance(distance, false, true, true);
    }

	/**
	 * Formats a distance with a unit.
	 *
	 * @param distance distance to present to the user
	 * @param useNauticalUnits use nautical miles
	 * @param preferImperial use the rounded format of formatShortDistance
	 * @param showSpace show a blank space between the value and the unit
	 *
	 * @return the formatted distance
	 */

    public static final String formatDistance(float distance,
                                              boolean useNauticalUnits, boolean preferImperial,
                                              boolean showSpace) {

        StringBuffer b = new StringBuffer(20);

        if (useNauticalUnits) {

            // Distances are truncated to whole metres before any unit maths.
            int meters = (int)distance;

            // Tenths of a nautical mile
            int nm = meters / 185;

            // 185 m is close to a tenth of a nautical mile. For example, 5000 m gives nm = 27 and
            // "2.7 nm", and from 100 nm upward the decimal is left out.
            b.append(nm / 10);

            if (nm < 1000) {	// Show if less than 100 nautical miles
                b.append(".");
                b.append(nm % 10);
            }

            b.append(showSpace ? " nm" : "nm");

        } else {

        	if (preferImperial) return formatShortDistance(distance);

            int meters = (int)distance;

            String mileStr = showSpace ? " " : "";
            String yardsStr = showSpace ? " " : "";
            String kmStr = showSpace ? " " : "";
            String meterStr = showSpace ? " " : "";

            mileStr += AppServices.strings.lookupString(141);
            kmStr += AppServices.strings.lookupString(139);
            yardsStr += AppServices.strings.lookupString(142);
            meterStr += AppServices.strings.lookupString(138);

            // Metric or imperial unit?

            if (Core.getInstance().preferences.isImperialUnits()) {

                // 1609 m to the mile and 161 m to the tenth. For example, 3000 m gives 1 whole
                // mile and m = 18, shown as "1.8".
                int mile = meters / 1609;

                if (mile > 10) {

                    b.append(mile);
                    b.append(mileStr);

                } else if (mile > 0) {

                    int m = meters / 161;

                    b.append(m / 10);
                    b.append(".");
                    b.append(m - 10 * (m / 10));
                    b.append(mileStr);

                } else {

                    // 1094/1000 approximates yards per metre in integer arithmetic, so 100 m gives
                    // 109 yards.
                    int y = meters * 1094 / 1000;

                    b.append(y);
                    b.append(yardsStr);
                }

            } else {

                if (meters > 10000) {

                    b.append(meters / 1000);
                    b.append(kmStr);

                } else if (meters >= 1000) {

                    // The tenths are truncated, not rounded, so 2550 m shows "2.5".
                    int km = meters / 1000;
                    int h = (meters - 1000 * km) / 100;
                    b.append(km);
                    b.append(".");
                    b.append(h);
                    b.append(kmStr);

                } else {

                    b.append(meters);
                    b.append(meterStr);
                }
            }
        }

        return b.toString();
    }

	/**
	 * Format distance values into a pretty value with unit.
	 * The value here is not exact but roughly matching the input
	 * value. Use this method for maps, menus and lists and
	 * "exact" formatDistance for more important things.
	 * 
	 * @param distance the distance to present in meters
	 * 
	 * @return pretty formatted string
	 */
	
    public static final String formatShortDistance(float distance) {

        int meters = (int)distance;

        Strings strings = AppServices.strings;

        boolean metric = !Core.getInstance().preferences.isImperialUnits();
       	String s;

        if (metric) {

            // Each band adds half of its display step before truncating, so values round to the
            // nearest step instead of down.
            if (meters > 10000) {

            	meters += 500;	// Round up a bit

            	s = Integer.toString(meters / 1000) + " " + strings.lookupString(139);

            } else if (meters >= 950) {

            	// Starting at 950 lets values that round up to 1.0 km show in kilometres. For
            	// example, 1234 m becomes 1284 and shows "1.2".
            	meters += 50;	// Round up a bit

            	int km = meters / 1000;
            	int h = (meters - 1000 * km) / 100;
            	s = Integer.toString(km) + "." + h + " " + strings.lookupString(139);

            } else if (meters > 400) {
            	
            	meters += 50;	// Round up a bit

            	s = Integer.toString(meters / 100) + "00 " + strings.lookupString(138);
            	
            } else if (meters > 100) {

            	meters += 25;	// Round up a bit

            	// Rounds to the nearest 50, so 130 becomes 155 and shows 150.
            	s = Integer.toString((meters / 50) * 50) + " " + strings.lookupString(138);

            } else if (meters >= 8) {

            	// Rounds to the nearest ten, so 8 becomes 13 and shows "10". Anything below 8
            	// shows as 0.
            	meters += 5;	// Round up a bit

            	s = Integer.toString(meters / 10) + "0 " + strings.lookupString(138);

            } else {
            	s = "0 " + strings.lookupString(138);
            }

        } else {

            // Miles are truncated here, with no rounding step as in the metric branch.
            int mile = meters / 1609;

            if (mile > 10) {

            	s = Integer.toString(mile) + " " + strings.lookupString(141);

            } else if (mile > 0) {

            	int m = meters / 161;
            	int whole = m / 10;

            	s = Integer.toString(whole) + "." + (m - whole * 10) + " " + strings.lookupString(141);

            } else {

            	int yards = meters * 1094 / 1000;

            	if (yards > 400) {

            		yards += 50;	// Round up a bit

            		s = Integer.toString(yards / 100) + "00 " + strings.lookupString(142);

            	} else if (yards > 100) {

            		yards += 25;	// Round up a bit

            		s = Integer.toString((yards / 50) * 50) + " " + strings.lookupString(142);

            	} else if (yards >= 7) {

            		yards += 5;	// Round up a bit

            		s = Integer.toString(yards / 10) + "0 " + strings.lookupString(142);

            	} else {
            		s = "0 " + strings.lookupString(142);
            	}
            }

        }

        return s;
    }

	/**
	 * Format the speed for presentation.
	 *
	 * @param metersPerSecond speed to display
	 *
	 * @return the formatted speed
	 */

    public static String formatSpeed(int metersPerSecond, boolean showUnit) {

        boolean imperial = Core.getInstance().preferences.isImperialUnits();
        // The value is multiplied by 62/100 with integer truncation, so 100 becomes 62 and 1
        // becomes 0.
        int mph = imperial ? (metersPerSecond * 62 / 100) : metersPerSecond;
        String valStr = Integer.toString(mph);

        return showUnit ? valStr + " " + AppServices.strings.lookupString
               (imperial ? 143 : 144) : valStr;
    }

	/**
	 * Formats the speed rounded to the closest five.
	 *
	 * @param metersPerSecond the speed to format
	 *
	 * @return the speed formatted to the closest five
	 */

    public static String formatSpeedRounded(int metersPerSecond,
                                            boolean showUnit) {

        boolean imperial = Core.getInstance().preferences.isImperialUnits();
        int mph = imperial ? (metersPerSecond * 62 / 100) : metersPerSecond;
        // Adding 2 before the integer division rounds to the nearest five, so 12 shows 10 and 13
        // shows 15.
        String valStr = Integer.toString((mph + 2) / 5 * 5);

        return showUnit ? valStr + " " + AppServices.strings.lookupString
               (imperial ? 143 : 144) : valStr;
    }



	/**
	 * Converts a bearing (direction in degrees) to a compass
	 * point name, e g N or SW.
	 *
	 * @param bearing the direction in degrees. 0 is North and 180 is South
	 *
	 * @return a string describing the compass point
	 */

    public static final String compassPoint(int bearing) {

    	// Only one turn is added, so the input should be in -360..359. Values outside 0..359 after
    	// this fall through to the "N" branch.
    	if (bearing < 0) bearing += 360;

    	// NE, E, SE, S, SW, W, NW, N

    	int resId;

    	// The cardinal points take inclusive 45-degree spans and the diagonals take the exclusive
    	// gaps between them. 337..360 and 0..22 map to "N".
    	if (bearing > 22 && bearing < 67) resId = 396;
    	else if (bearing >= 67 && bearing <= 112) resId = 395;	// "E"
    	else if (bearing > 112 && bearing < 157) resId = 397;
    	else if (bearing >= 157 && bearing <= 202) resId = 402;	// "S"
    	else if (bearing > 202 && bearing < 247) resId = 400;
    	else if (bearing >= 247 && bearing <= 292) resId = 398;	// "W"
    	else if (bearing > 292 && bearing < 337) resId = 399;
    	else resId = 401;	// "N"

    	return AppServices.strings.lookupString(resId);
    }

    /**
     * Returns a formatted message. Replaces %1 with the supplied string.
     * The string specified by the id should contain %1.
     *
     * @param id the id of the string to get
     * @param msg the string to fill in
     *
     * @return the formatted message
     */

    public static String formatMessage(int id, String msg) {

        return replaceFirst(AppServices.strings.lookupString(id), "%1", msg);
    }

    /**
     * Replace the first occurence of <code>c</code> in <code>s</code> with <code>r</code>.
     *
     * @param s the string to look in
     * @param c the character sequence to find
     * @param r the string to replace with
     *
     * @return the string with the replacement done
     */

    public static String replaceFirst(String s, String c, String r) {

        int index = s.indexOf(c);

        if (index != -1) {
            return s.substring(0, index) + r + s.substring(index + c.length());
        } else {
            return s;
        }
    }

    /**
     * Returns a string from the string resource engine.
     *
     * @param id the id of the string
     * @return the string
     */

    public static String getString(int id) {
        return AppServices.strings.lookupString(id);
    }

    /**
     * Replace the first occurence of %1 and %2 in a string.
     *
     * @param id the id of the string resource
     * @param first the string to replace %1 with
     * @param second the string to replace %2 with
     * @return the string with the replacements done
     */

    public static String formatMessage(int id, String first, String second) {

        String str = AppServices.strings.lookupString(id);

        // %1 is replaced first, so a first argument that itself contains "%2" would be replaced in
        // place of the template's own %2.
        str = replaceFirst(str, "%1", first);
        return replaceFirst(str, "%2", second);
    }

    /**
     * Fill a placeholder in a string with one parameter.
     *
     * @param string the string to modify
     * @param parm the parameter to insert
     *
     * @return the modified string
     */

    public static String fillPlaceholder(String string, String parm) {
        return replaceFirst(string, "%1", parm);
    }

    /**
     * Splits a string into an array of tokens.
     *
     * @param s the string to split
     * @param separators the characters that should not be part of the tokens
     *
     * @return an array with the string split into tokens
     */

    public static String[] splitTokens(String s, String separators) {

        StringBuffer b = new StringBuffer();
        Vector v = new Vector();
        char[] c = s.toCharArray();

        for (int i=0; i<c.length; i++) {
            if (separators.indexOf(c[i]) != -1) {
                if (b.length() > 0) {
                    v.addElement(b.toString());
                    b.setLength(0);
                }
            } else {
                b.append(c[i]);
            }
        }

        if (b.length() > 0) {
            v.addElement(b.toString());
        }

        String[] tokens = new String[v.size()];

        for (int i=0; i<tokens.length; i++) {
            tokens[i] = (String)v.elementAt(i);
        }

        return tokens;
    }

    /**
     * Sorts an array with insertion sort.
     *
     * @param items the array of items to sort
     */

    public static void sortItems(Rankable[] items, int mode) {

        int n = items.length;

        for (int i=1; i<n; i++) {
            Rankable value = items[i];
            int j;
            for (j=i; j!=0 && value.compare(items[j-1], mode)<0; --j)
                items[j] = items[j-1];
            items[j] = value;
        }
    }

    /**
     * Same stable insertion sort as sortItems, applied to a Vector whose elements must all be
     * Rankable.
     */
    public static void sortVector(Vector items, int mode) {

        int n = items.size();

        for (int i=1; i<n; i++) {
            Rankable value = (Rankable)items.elementAt(i);
            int j;
            for (j=i; j!=0 && value.compare(items.elementAt(j-1), mode)<0; --j)
                items.setElementAt(items.elementAt(j-1),j);
            items.setElementAt(value, j);
        }
    }

    /**
     * Returns the message to show the user for an error code.
     *
     * @param categoryCode the error code
     * @param object a custom message, used for code 70
     *
     * @return the message
     */

    public static String errorMessage(byte categoryCode, Object object) {

        Strings strings = AppServices.strings;
        String msg = null;

        switch (categoryCode) {

        case -94:
            msg = AppServices.strings.lookupString(1048);
            break;

        case -20:
        	AppServices.logger.log("Util out of mem: " + (Runtime.getRuntime().freeMemory() / 1024l));
            msg = AppServices.strings.lookupString(463);
            break;

        case -16:
            msg = getString(424); break;

        case -15:
            msg = AppServices.strings.lookupString(431);
            break;

        case -14:
            msg = AppServices.strings.lookupString(425) + "\n" +
            AppServices.strings.lookupString(538);
            break;

        case -12:
            msg = AppServices.strings.lookupString(432);
            break;

        // -10 shares the case label with -11 but leaves early with the generic message. Only -11
        // builds the multi-part text.
        case -11:
        case -10:
            if (categoryCode == -10) {
                msg = getString(424);
                break;
            }

            msg = AppServices.strings.lookupString(580);

            String xmsg = AppServices.strings.lookupString(428);

            // The middle part is added only when its string lookup returns non-null.
            if (xmsg != null) msg += "\n\n" + xmsg;

            msg += "\n\n" + AppServices.strings.lookupString(429);

            break;

        case 11:
            msg = AppServices.strings.lookupString(408);
            break;

        case 12:
            msg = AppServices.strings.lookupString(409);
            break;

        case 13:
            msg = AppServices.strings.lookupString(410);
            break;

        case 14:
            msg = AppServices.strings.lookupString(406);
            break;

        case 15:
            msg = AppServices.strings.lookupString(407);
            break;

        case 20:
            msg = AppServices.strings.lookupString(411);
            break;

        case 21:
            msg = AppServices.strings.lookupString(411);
            break;

        case 22:
            msg = AppServices.strings.lookupString(412);
            break;

        case 30:
        	msg = AppServices.strings.lookupString(444);
        	break;

        case 40:
            msg = AppServices.strings.lookupString(448);
            break;

        case 60:
            msg = AppServices.strings.lookupString(433);
            break;

        case 61:
            msg = AppServices.strings.lookupString(434) + "\n\n" +
            formatMessage(435, AppServices.strings.lookupString(6));
            break;

        case 62:
            msg = AppServices.strings.lookupString(440);
            break;

        case 63:
            msg = AppServices.strings.lookupString(439);
            break;

        case 68:
            msg = formatMessage(438, Core.getInstance().settings.getString("configSmsNumber")) + "\n\n" +
            AppServices.strings.lookupString(436);
            break;

        case 69:
            msg = AppServices.strings.lookupString(441);
            break;

        // A null object falls back to the same generic message as the default case.
        case 70:
            // A custom message
            msg = object != null ? object.toString() : AppServices.strings.lookupString(424);
            break;

        case 71:
            msg = AppServices.strings.lookupString(442);
            break;

        case 72:
            msg = AppServices.strings.lookupString(443);
            break;

        case 73:
            msg = AppServices.strings.lookupString(1053) + "\n\n" +
            formatMessage(435, AppServices.strings.lookupString(6));
            break;

        // Every code not listed, including codes 0 and 1, gets the generic message.
        default:
            msg = getString(424);
        }

        return msg;
    }

    /**
     * Returns true if the GPS is available and the last fix is usable.
     *
     * @return true if the user can use the service
     */
    
    public static boolean canUseService() {

    	GpsFix fix = Core.getInstance().events.lastPosition;

    	// Both conditions are required. A fix that is usable does not count when the GPS itself is
    	// reported unavailable.
    	return AppServices.locator.isDirty() &&
    		AppServices.locator.canDraw(fix);
    }
    
    /**
     * Format a date into a text suitable for presentation to the user. Format
     * <i>Monday 20 April</i>.
     * 
     * @param date the date to format
     *
     * @return a string with the date
     */

    public static String formatDateText(CacheItem date) {

        int month = date.getMonth();
        int day = date.getDayOfWeek();
        int monthDay = date.getDayOfMonth();
        String ds = "";
        String dm = "";

        // Month and weekday use Calendar constants. A value outside them leaves that part empty,
        // giving only the spaces and the day number.
        switch(month) {
        case Calendar.JANUARY: dm = AppServices.strings.lookupString(103); break;
        case Calendar.FEBRUARY: dm = AppServices.strings.lookupString(104); break;
        case Calendar.MARCH: dm = AppServices.strings.lookupString(105); break;
        case Calendar.APRIL: dm = AppServices.strings.lookupString(106); break;
        case Calendar.MAY: dm = AppServices.strings.lookupString(107); break;
        case Calendar.JUNE: dm = AppServices.strings.lookupString(108); break;
        case Calendar.JULY: dm = AppServices.strings.lookupString(109); break;
        case Calendar.AUGUST: dm = AppServices.strings.lookupString(110); break;
        case Calendar.SEPTEMBER: dm = AppServices.strings.lookupString(111); break;
        case Calendar.OCTOBER: dm = AppServices.strings.lookupString(112); break;
        case Calendar.NOVEMBER: dm = AppServices.strings.lookupString(113); break;
        case Calendar.DECEMBER: dm = AppServices.strings.lookupString(114); break;
        }

        switch(day) {
        case Calendar.MONDAY: ds = AppServices.strings.lookupString(87); break;
        case Calendar.TUESDAY: ds = AppServices.strings.lookupString(88); break;
        case Calendar.WEDNESDAY: ds = AppServices.strings.lookupString(89); break;
        case Calendar.THURSDAY: ds = AppServices.strings.lookupString(90); break;
        case Calendar.FRIDAY: ds = AppServices.strings.lookupString(91); break;
        case Calendar.SATURDAY: ds = AppServices.strings.lookupString(92); break;
        case Calendar.SUNDAY: ds = AppServices.strings.lookupString(93); break;
        }

        return ds + " " + monthDay + " " + dm;
    }

	/**
	 * Formats the time of day a number of seconds from now.
	 *
	 * @param change seconds from now
	 *
	 * @return a string with the time formatted
	 */

    public static final String formatTimeFromNow(int change) {

        // Timestamps here are in milliseconds, so the change in seconds is scaled by 1000.
        long basetime = AppServices.frames.nextFrame().getMillis();
        FrameSource frames = AppServices.frames;

        return formatTime(AppServices.frames.frameAt(basetime + 0L + 1000L * change));
    }

    /**
     * Only requires a length of at least 6 and an '@' that is not the first character. A null
     * argument throws a NullPointerException.
     */
    public static boolean isEmailAddress(String email) {
    	return (email.length() < 6 || email.indexOf('@') <= 0) ? false : true;
    }
}
