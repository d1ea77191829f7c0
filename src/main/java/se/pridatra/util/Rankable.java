package se.pridatra.util;

/**
 * An item that sorts against others of its kind under a sort mode.
 */
public interface Rankable {
    /** Negative when this item sorts before o under mode, positive after it, 0 when equal. */
    public int compare(Object o, int mode);
}
