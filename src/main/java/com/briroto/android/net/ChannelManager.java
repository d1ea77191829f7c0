package com.briroto.android.net;

import com.briroto.android.api.BrirotoClient;
import com.briroto.android.core.GCommon;

/**
 * Channel manager, a class for managing channels.
 */
public interface ChannelManager extends GCommon
{
    /**
     * Adds a channel object to the manager.
     *
     * @param   channel     Channel to add.
     */
    void addChannel(Channel channel);

    /**
     * Adds a new channel object and sets the activation status of that
     * channel.
     *
     * @param   channel     Channel to add.
     * @param   active      Whether or not the channel should be active or not.
     */
    void addChannel(Channel channel, boolean active);

    /**
     * Handles the channel with the given endpoint.
     *
     * @param   endpoint    Endpoint of the channel.
     */
    void removeChannel(String endpoint);

    /**
     * Sets the client instance for the sub-objects.
     *
     * @param   client  Client to use.
     */
    void setClient(BrirotoClient client);

    /**
     * Marks the object as active.
     *
     * @param   active      Whether or not the manager should be active or not.
     */
    void setActive(boolean active);

    /**
     * Stops the manager.
     */
    void stop();
}
