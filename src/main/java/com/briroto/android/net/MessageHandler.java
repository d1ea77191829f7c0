package com.briroto.android.net;

import com.briroto.android.core.GCommon;

/**
 * Interface for dealing with processing messages
 * as a whole.
 */
public interface MessageHandler extends GCommon
{
    /**
     * Determines if a particular message can be handled
     * by this handler.
     *
     * @param   msg     Message to check.
     *
     * @return  True if the message was handled, false if it was not to be handled.
     */
    boolean handle(InviteLink msg);

    /**
     * Convert and process a message to a
     * relevant object.
     *
     * @param   msg     Message to process.
     *
     * @return  Entity object corresponding to the relevant resource.
     */
    GCommon process(InviteLink msg);

    /**
     * Stops the handler and any open associated resources.
     */
    void stop();
}
