package com.briroto.android.net;

import com.briroto.android.core.GCommon;

/**
 * Channel state listener interface.
 */
public interface ChannelListener extends GCommon
{
    /**
     * Event handler for notification that a channel was
     * opened for use.
     *
     * @param   channel     Channel that was opened.
     */
    void onChannelOpened(Channel channel);

    /**
     * Event handler for notification that a channel was
     * closed and is no longer in use.
     *
     * @param   channel     The channel that closed.
     */
    void onChannelClosed(Channel channel);
}
