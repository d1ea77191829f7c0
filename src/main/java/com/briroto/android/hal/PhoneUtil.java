package com.briroto.android.hal;

import android.telephony.PhoneNumberUtils;

import com.briroto.android.core.GArray;
import com.briroto.android.net.Logger;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Static string, number and collection helpers shared by the kit.
 *
 * The string "makers" (literal, staticString, key, text, ...) hand back the string they are given:
 * callers use them to mark constant keys.  The reference "makers" (wrap, wrapThis, cast, ...) hand
 * back the object they are given, typed as the caller needs it.
 */
public class PhoneUtil
{
    //  Constant strings.

    public static String literal(String s)
    {
        return s;
    }

    public static String staticString(String s)
    {
        return s;
    }

    public static String wrap(String s)
    {
        return s;
    }

    public static String key(String s)
    {
        return s;
    }

    public static String text(String s)
    {
        return s;
    }

    public static String textOf(String s)
    {
        return s;
    }

    public static String createString(String s)
    {
        return s;
    }

    public static String getString(String s)
    {
        return s;
    }

    public static String newString(String s)
    {
        return s;
    }

    public static String toKey(String s)
    {
        return s;
    }

    public static String getLabel(String s)
    {
        return s;
    }

    public static String formatText(String s)
    {
        return s;
    }

    public static String intern(String s)
    {
        return (null == s) ? null : s.intern();
    }

    public static String emptyString()
    {
        return "";
    }

    //  References.

    @SuppressWarnings("unchecked")
    public static <T> T wrap(Object o)
    {
        return (T)o;
    }

    @SuppressWarnings("unchecked")
    public static <T> T wrapThis(Object o)
    {
        return (T)o;
    }

    @SuppressWarnings("unchecked")
    public static <T> T cast(Object o)
    {
        return (T)o;
    }

    @SuppressWarnings("unchecked")
    public static <T> T identityOf(Object o)
    {
        return (T)o;
    }

    @SuppressWarnings("unchecked")
    public static <T> T asSource(Object o)
    {
        return (T)o;
    }

    @SuppressWarnings("unchecked")
    public static <T> T asObservable(Object o)
    {
        return (T)o;
    }

    @SuppressWarnings("unchecked")
    public static <T> T toListener(Object o)
    {
        return (T)o;
    }

    @SuppressWarnings("unchecked")
    public static <T> T toCommon(Object o)
    {
        return (T)o;
    }

    @SuppressWarnings("unchecked")
    public static <T> T toReference(Object o)
    {
        return (T)o;
    }

    @SuppressWarnings("unchecked")
    public static <T> T newId(Object o)
    {
        return (T)o;
    }

    /**
     * Returns the object as the given type, or null when it is null or of another type.
     */
    public static <T> T cast(Object o, Class<T> type)
    {
        return type.isInstance(o) ? type.cast(o) : null;
    }

    //  String tests.

    public static boolean isEmpty(String s)
    {
        return (null == s) || (0 == s.length());
    }

    /**
     * True for null, empty, or only white space.
     */
    public static boolean isBlank(String s)
    {
        return (null == s) || (0 == s.trim().length());
    }

    public static boolean isEqual(String a, String b)
    {
        return (null == a) ? (null == b) : a.equals(b);
    }

    public static boolean safeEquals(Object a, Object b)
    {
        return (null == a) ? (null == b) : a.equals(b);
    }

    public static boolean stringsMatch(String a, String b)
    {
        return isEqual(a, b);
    }

    public static boolean idsMatch(String a, String b)
    {
        return isEqual(a, b);
    }

    /**
     * True when both are set and the text equals the pattern, ignoring case.
     */
    public static boolean matches(String pattern, String text)
    {
        return (null != pattern) && (null != text) && pattern.equalsIgnoreCase(text);
    }

    //  String conversions.

    public static String safeString(String s)
    {
        return (null == s) ? "" : s;
    }

    public static String nullToEmpty(String s)
    {
        return (null == s) ? "" : s;
    }

    public static String nonNull(String s)
    {
        return (null == s) ? "" : s;
    }

    /**
     * A non-null copy without leading and trailing white space, for comparing names.
     */
    public static String normalize(String s)
    {
        return (null == s) ? "" : s.trim();
    }

    /**
     * Keeps letters, digits, '.' and '-' and turns every other character into '-', so the
     * value can sit inside '_'-separated ids and URLs.
     */
    public static String sanitize(String s)
    {
        if (null == s)
        {
            return "";
        }
        StringBuilder builder = new StringBuilder(s.length());
        String trimmed = s.trim();
        for (int i = 0; i < trimmed.length(); ++i)
        {
            char c = trimmed.charAt(i);
            builder.append((Character.isLetterOrDigit(c) || ('.' == c) || ('-' == c)) ? c : '-');
        }
        return builder.toString();
    }

    public static String toString(int value)
    {
        return String.valueOf(value);
    }

    public static String toString(long value)
    {
        return String.valueOf(value);
    }

    public static String toString(Object value)
    {
        return String.valueOf(value);
    }

    public static String stringOf(Object value)
    {
        return (null == value) ? null : value.toString();
    }

    /**
     * A substring with the end held to the string's length; null stays null.
     */
    public static String substring(String s, int start, int end)
    {
        if (null == s)
        {
            return null;
        }
        int stop = Math.min(end, s.length());
        return (start >= stop) ? "" : s.substring(start, stop);
    }

    public static String substringFrom(String s, int start)
    {
        if (null == s)
        {
            return null;
        }
        return (start >= s.length()) ? "" : s.substring(start);
    }

    /**
     * Splits at every occurrence of the separator; empty pieces are kept.
     */
    public static VectorArray<String> split(String s, String separator)
    {
        VectorArray<String> pieces = new VectorArray<String>();
        if (null == s)
        {
            return pieces;
        }
        int start = 0;
        int at;
        while ((at = s.indexOf(separator, start)) >= 0)
        {
            pieces.addElement(s.substring(start, at));
            start = at + separator.length();
        }
        pieces.addElement(s.substring(start));
        return pieces;
    }

    public static VectorArray<String> split(String s, char separator)
    {
        return split(s, String.valueOf(separator));
    }

    public static String urlEncode(String s)
    {
        if (null == s)
        {
            return "";
        }
        try
        {
            return URLEncoder.encode(s, "UTF-8");
        }
        catch (Throwable t)
        {
            Logger.logThrowable(t, false);
            return "";
        }
    }

    /**
     * Escapes a string for use between the quotes of a JSON string.
     */
    public static String escapeString(String s)
    {
        if (null == s)
        {
            return null;
        }
        StringBuilder builder = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); ++i)
        {
            char c = s.charAt(i);
            switch (c)
            {
            case '"':  builder.append("\\\""); break;
            case '\\': builder.append("\\\\"); break;
            case '\b': builder.append("\\b"); break;
            case '\f': builder.append("\\f"); break;
            case '\n': builder.append("\\n"); break;
            case '\r': builder.append("\\r"); break;
            case '\t': builder.append("\\t"); break;
            default:
                if (c < 0x20)
                {
                    builder.append(String.format("\\u%04x", (int)c));
                }
                else
                {
                    builder.append(c);
                }
                break;
            }
        }
        return builder.toString();
    }

    public static String escapeJson(String s)
    {
        return safeString(escapeString(s));
    }

    /**
     * Hex MD5 of the string, for use as a file name.
     */
    public static String hashString(String s)
    {
        try
        {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(safeString(s).getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder(hash.length * 2);
            for (byte b : hash)
            {
                builder.append(Character.forDigit((b >> 4) & 0xF, 16));
                builder.append(Character.forDigit(b & 0xF, 16));
            }
            return builder.toString();
        }
        catch (Throwable t)
        {
            Logger.logThrowable(t, false);
            return Integer.toHexString(safeString(s).hashCode());
        }
    }

    /**
     * The digits and dialling characters of a phone number, without separators.
     */
    public static String formatNumber(String number)
    {
        return (null == number) ? null : PhoneNumberUtils.stripSeparators(number);
    }

    /**
     * Milliseconds as h:mm:ss, or m:ss under an hour.
     */
    public static String formatDuration(long millis)
    {
        long seconds = Math.max(0, millis / 1000);
        long hours = seconds / 3600;
        long minutes = (seconds / 60) % 60;
        long secs = seconds % 60;
        return (hours > 0)
            ? String.format("%d:%02d:%02d", hours, minutes, secs)
            : String.format("%d:%02d", minutes, secs);
    }

    /**
     * Meters as "350 m" / "1.2 km", or in imperial units as "800 ft" / "1.2 mi".
     */
    public static String formatDistance(float meters, boolean metric)
    {
        if (metric)
        {
            return (meters < 1000f)
                ? String.format("%d m", Math.round(meters))
                : String.format("%.1f km", meters / 1000f);
        }
        float feet = meters / 0.3048f;
        return (feet < 1000f)
            ? String.format("%d ft", Math.round(feet))
            : String.format("%.1f mi", meters / 1609.344f);
    }

    /**
     * A bearing in degrees (any range) as one of eight compass points ("N", "NE", ...), or as
     * whole degrees ("45°") when degrees is set.
     */
    public static String formatBearing(float bearing, boolean degrees)
    {
        int value = Math.round(((bearing % 360f) + 360f) % 360f) % 360;
        if (degrees)
        {
            return value + "\u00b0";
        }
        String[] points = { "N", "NE", "E", "SE", "S", "SW", "W", "NW" };
        return points[((value + 22) / 45) % 8];
    }

    //  Numbers.

    /**
     * The number, or 0 when the text is no number.
     */
    public static long parseLong(String s)
    {
        try
        {
            return Long.parseLong(s.trim());
        }
        catch (Throwable t)
        {
            return 0L;
        }
    }

    public static int parseInt(String s)
    {
        try
        {
            return Integer.parseInt(s.trim());
        }
        catch (Throwable t)
        {
            return 0;
        }
    }

    public static double parseDouble(String s)
    {
        try
        {
            return Double.parseDouble(s.trim());
        }
        catch (Throwable t)
        {
            return 0.0;
        }
    }

    public static int floatToIntBits(float value)
    {
        return Float.floatToIntBits(value);
    }

    /**
     * A non-null form of the text for ordering: null orders as the empty string.
     */
    public static String comparableOf(String value)
    {
        return safeString(value);
    }

    //  Collections.

    /**
     * An Iterable over the array's items; null gives an empty one.
     */
    public static <T> Iterable<T> iterable(final GArray<T> array)
    {
        return new Iterable<T>()
        {
            @Override
            public Iterator<T> iterator()
            {
                return new Iterator<T>()
                {
                    private int m_index = 0;

                    @Override
                    public boolean hasNext()
                    {
                        return (null != array) && (m_index < array.length());
                    }

                    @Override
                    public T next()
                    {
                        if (!hasNext())
                        {
                            throw new NoSuchElementException();
                        }
                        return array.at(m_index++);
                    }
                };
            }
        };
    }

    public static <T> Iterable<T> iterate(GArray<T> array)
    {
        return iterable(array);
    }

    public static <T> Iterable<T> toIterable(GArray<T> array)
    {
        return iterable(array);
    }

    public static <T> Iterable<T> toIterable(Iterable<T> items)
    {
        return (null == items) ? Collections.<T>emptyList() : items;
    }

    public static <T> Iterable<T> toIterable(T[] items)
    {
        return (null == items) ? Collections.<T>emptyList() : Arrays.asList(items);
    }

    /**
     * A copy of the list to iterate while the list itself may change; null gives an empty one.
     */
    public static <T> List<T> copyList(List<T> list)
    {
        return (null == list) ? new ArrayList<T>() : new ArrayList<T>(list);
    }

    //  Markers.

    /**
     * Marks a call the platform layer does not support.
     */
    public static void notImplemented()
    {
        Logger.log(4, "[PhoneUtil.notImplemented] " + new Throwable().getStackTrace()[1]);
    }
}
