package se.pridatra.util;

/**
 * An image of the platform.
 */
public abstract class ImageData {
    public abstract int getWidth();

    public abstract int getHeight();
}
