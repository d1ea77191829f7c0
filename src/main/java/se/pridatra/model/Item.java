package se.pridatra.model;

import se.pridatra.util.Shape;

/**
 * A list entry with an icon, a title and a description, as the composite lists show it.
 */
public class Item {

    /** The icon; its data is the bitmap. */
    public Shape image = null;

    public String title = null;

    public String description = null;
}
