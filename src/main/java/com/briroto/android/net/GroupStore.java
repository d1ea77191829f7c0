package com.briroto.android.net;

import com.briroto.android.api.GroupList;
import com.briroto.android.api.GroupSession;

/**
 * Class for managing a list of groups.
 */
public interface GroupStore extends GroupList
{
    /**
     * Creates a ticket object and associates with the group.
     *
     * @param   group           Parent group.
     * @param   delegateMember  Delegate member.
     * @param   invite          Invite string paired with the delegate member.
     */
    PrivateTicket createMemberTicket(Group group, Member delegateMember, String invite);

    /**
     * Binds to the session.
     *
     * @param session   Session to use.
     */
    void start(Session session);

    /**
     * Adds a new group to the store.
     *
     * @param   group       Group to add.
     */
    void addGroup(Group group);

    /**
     * Adds a message to a group.
     *
     * @param group     Group to use.
     * @param message   Message to add.
     */
    void sendInvite(Group group, PrivateInvite message);

    /**
     * Retrieves a particular group session by id.
     *
     * @param   id          Group id to search by.
     *
     * @return  GroupSession object.
     */
    GroupSession findGroup(String id);

    /**
     * Remove the group from the list.
     *
     * @param   group       Group to remove.
     */
    void dropGroup(Group group);

    /**
     * Updates a group.
     *
     * @param   group       Group object with updated settings.
     */
    void refreshGroup(Group group);

    /**
     * Saves the group into the store.
     *
     * @param   group       Group to save.
     */
    void syncGroup(Group group);

    /**
     * Loads the group into the store.
     *
     * @param   group       Group to load.
     */
    void leaveGroup(Group group);

    /**
     * Deletes the specified group.
     *
     * @param   group       Group to delete.
     */
    void addActive(Group group);

    /**
     * Sets whether the group store is active or not.
     *
     * @param   active      True if the instance is active, false if it is not.
     */
    void setActive(boolean active);

    /**
     * Stops the store.
     */
    void stop();
    boolean hasPending();
    void indexAll();
}
