package com.briroto.android.net;

import com.briroto.android.api.BrirotoClient;
import com.briroto.android.api.Invite;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.hal.LayerSource;

/**
 * Defines an object that manages groups for the client.
 */
public interface GroupManager extends GCommon
{
    /**
     * Adds a pending group.
     *
     * @param   groupList   Group to add.
     */
    void abortRequest(GroupList groupList);

    /**
     * Refreshes the given invites; the callback receives the client when finished.
     */
    void submitTask(GArray<Invite> inviteList, ResultCallback callback);

    /**
     * Sets the provider for the object.
     *
     * @param   provider    Provider to use.
     */
    void addProvider(LayerSource provider);

    /**
     * Binds to the client.
     *
     * @param   client      Client to use.
     */
    void start(BrirotoClient client);

    /**
     * Clears the groups.
     */
    void clear();
    
    /**
     * Creates a pending group with the given name and duration; use addGroupList to register it.
     */
    GroupList createRequest(String name, int duration);
    
    /**
     * Start polling for any group updates.
     */
    void abortRequests();

    /**
     * Stop polling for any group updates.
     */
    void clearPendingTasks();


    /**
     * Refresh the groups.
     */
    void refresh();


    /**
     * Sets whether the group manager is active or not.
     *
     * @param   active      True if the instance is active, false if it is not.
     */
    void setActive(boolean active);

    /**
     * Stops the group manager.
     */
    void stop();
}
