package com.briroto.android.net;

import com.briroto.android.api.GroupSession;
import com.briroto.android.hal.VectorArray;

/**
 * Group object.
 */
public interface Group extends EntityCallback, GroupSession
{
    /**
     * Sets maximum number of members for the group.
     *
     * @param size int
     */
    void setMaxMembers(int size);

    /**
     * Sets minimum number of members for the group.
     *
     * @param size int
     */
    void setMinMembers(int size);

    /**
     * Adds a member to the group.
     *
     * @param   member      The member to add.
     */
    void addMember(Member member);

    /**
     * Replace the current member with a new member.
     *
     * @param   current  The current member to replace.
     * @param   updated  The new updated member.
     */
    void replaceMember(Member current, Member updated);

    /**
     * Sets the member's name.
     *
     * @param   member    Member to update.
     * @param   name    Member's name.
     */
    void setMemberName(Member member, String name);

    /**
     * Retrieves the group's code string.
     *
     * @return  Code string.
     */
    String getCode();

    /**
     * Sets the group id for the object.
     *
     * @param   id          Id associated with the object.
     */
    void setId(String id);

    /**
     * Sets the session associated with the object.
     *
     * @param   session     Session associated with the object.
     */
    void setSession(Session session);

    /**
     * Set a group's long property.
     *
     * @param   id              Property id.
     * @param   value           Value.
     */
    void setStringValue(String id, long value);

    /**
     * Remove the specified member.
     *
     * @param   member  Member to delete.
     */
    void removeMember(Member member);

    /**
     * Sets members for the group.
     *
     * @param   members     The new members set.
     */
    void setMembers(VectorArray<Member> members);

    /**
     * Retrieve the group's session object.
     *
     * @return  Session
     */
    Session getOwner();

    /**
     * Set the group's name.
     *
     * @param   name    Name to use.
     */
    void setName(String name);

    /**
     * Sets the state.
     *
     * @param   state       New state to use.
     */
    void setState(int state);

    /**
     * Sets the group's time.
     *
     * @param   time        Time in ms.
     */
    void setTime(long time);

    /**
     * Retrieves the group's active status.
     *
     * @return  Active status.
     */
    boolean isActive();

    /**
     * Get the group's start time.
     */
    long getStartTime();

    /**
     * Retrieves end time.
     */
    long getEndTime();

    /**
     * Refreshes the group.
     */
    void refresh();
}
