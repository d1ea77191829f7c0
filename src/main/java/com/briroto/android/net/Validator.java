package com.briroto.android.net;

import com.briroto.android.api.ImageResource;
import com.briroto.android.core.GCommon;

/**
 * Objects that can validate image data need to implement this interface.
 */
public interface Validator extends GCommon
{
    /**
     * Determines if the specified key is valid for the image.
     *
     * @param   image       Image in use by validator.
     * @param   key         Key to check.
     *
     * @return  True if the key exists, false otherwise.
     */
    boolean validate(ImageResource image, String key);

    /**
     * Determines if the specified URL is valid for the image.
     *
     * @param   image       Image in use by validator.
     * @param   url         URL to check.
     *
     * @return  True if the URL exists, false otherwise.
     */
    boolean validateUrl(ImageResource image, String url);
}
