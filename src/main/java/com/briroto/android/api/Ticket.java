package com.briroto.android.api;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GComparable;
import com.briroto.android.core.ValueMap;

/**
 * Representation of a share.
 */
public interface Ticket extends GObservable, GComparable {
    /**
     * Gets this ticket's ID.
     *
     * @return id of the ticket
     */
    String getId();

    /**
     * The shortened version of the id.
     *
     * @return shortened id of the ticket
     */
    String getShortId();

        /**
     * Gets the ticket's destination.
     *
     * @return the destination of the ticket
     */
    GPlace getDestination();

    /**
     * Gets the ticket's message.
     *
     * @return the ticket's message
     */
    String getMessage();

    /**
     * Returns the ticket's invites.
     *
     * @return array containing the invites.
     */
    GArray<Invite> getInvites();

    /**
     * Gets the first invite of the given type.
     *
     * @param type   The type of the invite.
     * @return the first ticket invite of that type, or null
     */
    Invite getInviteAt(int type);

    /**
     * Looks an invite up by recipient.
     */
    Invite findInvite(String recipient);

    /**
     * Looks an invite up by its address.
     */
    Invite findInviteByAddress(String address);

    /**
     * Gets the state of the ticket
     *
     * @return state of the ticket
     */
    int getState();

    /**
     * Returns the start time of this ticket.
     *
     * @return the ticket's start time
     */
    long getStartTime();

    /**
     * Gets the duration of this ticket.
     *
     * @return the duration of this ticket.
     */
    int getDuration();

    /**
     * Returns the time at which this ticket will expire.
     *
     * @return the expire time
     */
    long getExpireTime();

    /**
     * Determines whether this ticket is still active.
     *
     * @return true if active and false if not active
     */
    boolean isActive();

    /**
     * Sets the start time for the ticket
     *
     * @param start the ticket's start time
     */
    void setStartTime(long start);

    /**
     * Updates the expire time for the ticket
     *
     * @param expire the expire time
     */
    void setExpireTime(long expire);

    /**
     * Adds an invite to this ticket.
     *
     * @param invite   The invite to add to this ticket.
     * @return whether successfully added the invite or not
     */
    boolean addInvite(Invite invite);

    /**
     * Removes an invite from this ticket.
     *
     * @param invite   the Invite to remove
     * @return whether successfully removed the invite or not
     */
    boolean removeInvite(Invite invite);

    /**
     * Gets the stats of the owner.
     *
     * @return stats of the ticket owner
     */
    Stats getOwnerStats();

    /**
     * Gets the stats associated with the ticket
     *
     * @return stats the ticket's Stats
     */
    Stats getStats();

    /**
     * Determines whether this ticket is owned by the current user or not.
     *
     * @return true if owned, false otherwise
     */
    boolean isOwner();

    /**
     * Whether or not this ticket is a destination.
     *
     * @return  true if the ticket is a destination, false otherwise
     */
    boolean isDestination();

    /**
     * Gets whether this ticket is outgoing.
     *
     * @return true if outgoing, false if not
     */
    boolean isOutgoing();

    /**
     * Gets whether this item has changes.
     *
     * @return  true if there are changes, false otherwise
     */
    boolean hasChanges();

    /**
     * Gets whether this item has been removed.
     *
     * @return  true if removed, false if not
     */
    boolean isRemoved();

    /**
     * Gets whether or not this ticket has been archived.
     *
     * @return true if archived, false if not archived
     */
    boolean isArchived();


    /**
     * Gets a data block.
     *
     * @param tag tag of the data block
     * @param name name of the data block
     * @return the data
     */
    ValueMap getData(long tag, String name);

    /**
     * Stored under the same tag and name pair that getData reads back.
     */
    boolean addData(long tag, String name, ValueMap data);

    /**
     * The tag here is an int, while getData and addData take a long.
     */
    boolean addPlace(int tag, String touid, GPlace place);

    /**
     * Sets flags on the ticket.
     *
     * @param set first flag value
     * @param mask second flag value
     *
     * @return true if successful, false otherwise
     */
    public boolean setFlags ( boolean set, boolean mask );


    /**
     * No description is given in this interface.
     */
    boolean isVisible();
    long getLastUpdateTime();

    /**
    *
    * Creates a copy of this object
    * @return a copy of the ticket
    */
    Ticket getCopy();

    /**
     * The named item associated with this ticket.
     * @return the named item
     */
    NamedItem getItem();

}
