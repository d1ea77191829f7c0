package com.briroto.android.net;

import com.briroto.android.hal.ImageData;

/**
 * Validator that also works with image data and caching.
 */
public interface ValidatorManager extends Validator
{
    /**
     * Sets the session to use with the object.
     *
     * @param   session     Session to use with the object.
     */
    void setSession(Session session);

    /**
     * Determines if the specified image is valid.
     *
     * @param   host        Host that could vend the URL.
     * @param   resource    Image data.
     *
     * @return  True if the image is valid, false otherwise.
     */
    boolean validateImage(String host, ImageData resource);

    /**
     * Caches the specified image.
     *
     * @param   host        Host that could vend the URL.
     * @param   resource    Image data.
     */
    void cacheImage(String host, ImageData resource);

    /**
     * Retrieves the current ticket tracker.
     *
     * @return  TicketTracker   In use by validator, can be null.
     */
    TicketTracker getTicketTracker();

    /**
     * Retrieves the object storage utility.
     */
    ObjectStore getObjectStore();

    /**
     * Notifies the object of low memory.
     */
    void onLowMemory();

    /**
     * Indicates that the session has been started or stopped.
     *
     * @param   active      True to indicate that the session has been started.
     */
    void setActive(boolean active);

    /**
     * Stops the validator object.
     */
    void stop();
}
