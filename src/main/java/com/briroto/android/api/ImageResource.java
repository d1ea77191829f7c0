package com.briroto.android.api;

import com.briroto.android.core.GDrawable;

/**
 * Contains an image's data.
 */
public interface ImageResource extends GObservable {
    /**
     * Gets the current state of this image.
     *
     * @return the current state of this image.
     */
    int getState();

    /**
     * Loads the image.
     *
     * @return true if the operation may have succeeded
     */
    boolean load();

    /**
     * Returns the URL of the image
     *
     * @return the image's URL
     */
    String getUrl();

    /**
     * Returns the drawable of this image.
     *
     * @return the drawable
     */
    GDrawable getDrawable();

    /**
     * Returns if this image has loaded.
     *
     * @return true of the image has loaded, false otherwise
     */
    boolean isLoaded();
}
