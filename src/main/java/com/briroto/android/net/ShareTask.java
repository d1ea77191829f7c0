package com.briroto.android.net;

import com.briroto.android.api.EventListener;
import com.briroto.android.hal.ImageData;

/**
 * Task to deal with sharing with another
 * user via a variety of protocols.
 */
public interface ShareTask extends EventListener
{
    /**
     * Handle startup of the task.
     *
     * @param   session     Session to use.
     */
    void setSession(Session session);

    /**
     * Shares the specified destination via the native interface.
     *
     * @param   destination Destination to share.
     * @param   data        Image to share.
     */
    void share(Destination destination, ImageData data);

    /**
     * Shares the specified destination with the given address.
     *
     * @param   to          Address to share via.
     * @param   destination Destination to share.
     * @param   data        Image to share.
     */
    void share(String to, Destination destination, ImageData data);

    /**
     * Stops the task.
     */
    void stop();
}
