package com.briroto.android.net;

import com.briroto.android.api.BrirotoClient;
import com.briroto.android.core.GCommon;

/**
 * Channel definition interface for a communication
 * channel to the backend.
 */
public interface Channel extends GCommon
{
    /**
     * Retrieves the endpoint corresponding to the object.
     *
     * @return  Channel endpoint.
     */
    String getEndpoint();

    /**
     * Starts the object.
     *
     * @param   client      Client object.
     * @param   state       Channel listener.
     */
    void start(BrirotoClient client, ChannelListener state);

    /**
     * Name for the particular channel object.
     *
     * @return  Name for object.
     */
    String getName();

    /**
     * Sets whether the channel is in active or inactive mode.
     *
     * @param   active      Active status for object.
     */
    void setActive(boolean active);

    /**
     * Stops the channel.
     */
    void stop();
}
