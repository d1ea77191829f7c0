package com.briroto.android.api;

import com.briroto.android.core.GArray;

/**
 * A group of invites and members that can be observed; it also inherits the key and value storage
 * of GObservable.
 */
public interface GroupSession extends GObservable {
    /**
     * Gets the id of the GroupSession.
     *
     * @return id of the GroupSession
     */
    String getId();

    /**
     * Gets the name of the GroupSession.
     *
     * @return name of the GroupSession
     */
    String getName();

    /**
     * Returns the current GroupSession image.
     *
     * @return the current image for this GroupSession
     */
    ImageResource getImage();

    /**
     * Returns an array of invites.
     *
     * @return the invites attached to the GroupSession
     */
    GArray<Invite> getInvites();

    /**
     * Returns an array of members.
     *
     * @return the members of the GroupSession
     */
    GArray<MemberEntry> getMembers();

    /**
     * Returns a member from the GroupSession.
     *
     * @param id id of the member
     * @return the member with the given id
     */
    MemberEntry getMember(String id);

    /**
     * Returns the creation time.
     *
     * @return creation time
     */
    long getCreatedTime();

    /**
     * Returns the last update time.
     *
     * @return update time
     */
    long getUpdatedTime();

    /**
     * Returns the last sync time.
     *
     * @return sync time
     */
    long getLastSyncTime();

    /**
     * Returns the expire time of the group session.
     *
     * @return expire time
     */
    long getExpireTime();

    /**
     * Returns the duration of the group session.
     *
     * @return the duration
     */
    long getDuration();

    /**
     * Returns the current state of this group session.
     *
     * @return the current state of this group session
     */
    int getState();


    /**
     * Removes all members from this GroupSession.
     */
    void clearMembers();

    /**
     * Sets an updated image for the GroupSession.
     *
     * @param label image label
     * @param image the image to set
     */
    void setImage(String label, ImageResource image);

    /**
     * Sets the expire time of the GroupSession.
     *
     * @param expireTime the expireTime of the group session
     */
    void setExpireTime(long expireTime);

    /**
     * Adds an invite.
     *
     * @param invite invite to add
     * @param name name to use in the context of the invite
     *
     * @return whether successfully added the invite
     */
    boolean addInvite(Invite invite, String name);

    /**
     * Closes the session.
     */
    void close();
}
