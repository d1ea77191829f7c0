package com.briroto.android.api;

import com.briroto.android.core.GComparable;

/**
 * An item that has a name and an image.
 */
public interface NamedItem extends GComparable {
    /**
     * Gets the name associated with this item.
     *
     * @return name of this object
     */
    String getName();

    /**
     * Gets the image object associated with this item.
     *
     * @return the image associated with this item
     */
    ImageResource getImage();
}
