/*
 * Builds a string from pieces with the separator between them, skipping null and empty pieces so
 * that no doubled separators appear.
 */
package se.pridatra.util;

public final class Joiner {

    private StringBuffer buf = new StringBuffer();
    private String sep = null;

    public Joiner(String sep) {
        this.sep = sep;
    }

    public final void append(String str) {
        if (str != null && str.length() > 0) {
            if (buf.length()>0) buf.append(sep);
            buf.append(str);
        }
    }

    @Override
    public final String toString() {
        return buf.toString();
    }
}
