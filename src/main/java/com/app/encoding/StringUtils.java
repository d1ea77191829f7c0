package com.app.encoding;

import java.util.Vector;

/**
 * String helpers: splitting on one character, joining, and matching file names against a pattern
 * in which '*' stands for any run of characters and '?' for one.
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isLetter(char ch) {
        return (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z');
    }

    /** Index of the first character of s that is in chars, or -1. */
    public static int indexOfAny(String s, String chars) {
        for (int i = 0; i < s.length(); i++) {
            if (chars.indexOf(s.charAt(i)) != -1) {
                return i;
            }
        }
        return -1;
    }

    /** Splits at each separator; empty parts are kept, e.g. "/a//b" gives "", "a", "", "b". */
    public static String[] split(String s, char separator) {
        Vector parts = new Vector();
        int start = 0;
        int end;
        while ((end = s.indexOf(separator, start)) != -1) {
            parts.addElement(s.substring(start, end));
            start = end + 1;
        }
        parts.addElement(s.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    public static String join(Vector parts, String separator) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(parts.elementAt(i));
        }
        return sb.toString();
    }

    /** A null pattern matches every name. */
    public static boolean matches(String name, String pattern) {
        return pattern == null || matches(name, 0, pattern, 0);
    }

    private static boolean matches(String name, int n, String pattern, int p) {
        if (p == pattern.length()) {
            return n == name.length();
        }
        char ch = pattern.charAt(p);
        if (ch == '*') {
            for (int i = n; i <= name.length(); i++) {
                if (matches(name, i, pattern, p + 1)) {
                    return true;
                }
            }
            return false;
        }
        return n < name.length() && (ch == '?' || ch == name.charAt(n))
                && matches(name, n + 1, pattern, p + 1);
    }
}
