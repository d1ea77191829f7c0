package com.briroto.android.net;

import com.briroto.android.api.ImageResource;
import com.briroto.android.core.GDrawable;

/**
 * Destination image interface.
 */
public interface Destination extends ImageResource
{
    /**
     * Sets the validator to use with the object.
     *
     * @param   validator   Validator to use.
     */
    void setListener(Validator validator);

    /**
     * Sets the width of the destination icon.
     *
     * @param   width       Width in pixels.
     */
    void setPriority(int width);

    /**
     * Set the default icon to use with the destination object.
     *
     * @param   image       Default image data to use.
     */
    void setDrawable(GDrawable image);

    //  Internal setters

    /**
     * Gets the image state.
     *
     * @return  Current state.
     */
    int getState();

    /**
     * Sets the image state.
     *
     * @param   state       State to use.
     */
    void setState(int state);

    /**
     * Sets the icon url.
     *
     * @param   url         Url to use.
     */
    void setUrl(String url);
    int getPriority();
}
