package com.briroto.android.api;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;

import java.util.Enumeration;

/**
 * A list of members
 */
public interface MemberList extends GCommon {
    /**
     * Returns true if empty
     */
    boolean isEmpty();

    /**
     * @return prepared enumeration to allow iteration.
     */
    Enumeration<Member> getEnumeration();

    /**
     * Clears the list.
     */
    void clear();

    /**
     * Sets whether the list is filtered.
     *
     * @param enable true to filter
     */

    void setFiltered (boolean enable );
    /**
     * Sets whether the list is sorted.
     *
     * @param enable true to sort
     */
    void setSorted(boolean enable);

    /**
     * Sets whether the list is enabled.
     *
     * @param enable true to enable
     */

    void setEnabled (boolean enable );
    /**
     * Indicates if the list is loaded
     *
     * @return true if loaded
     */
    boolean isLoaded();

    /**
     * Returns the index of the given member.
     *
     * @param obj member to find
     * @return index of the member
     */
    int indexOf(Member obj);

    /**
     * Counterpart of indexOf that searches for the last match.
     */
    int lastIndexOf(Member obj);

    /**
     * A separate lookup from indexOf.
     */
    int positionOf(Member obj);

    /**
     * Returns a ticket by id.
     *
     * @param id id of the ticket
     * @return the ticket
     */
    Ticket getTicket(long id);

    /**
     * Returns a ticket by user identifier.
     *
     * @param userId user identifier
     * @return ticket associated with the user
     */
    Ticket getTicket(String userId);

    /**
     * Returns the member associated with an id.
     *
     * @param id of the member
     * @return the member
     */
    Member getMemberById(long id);

    /**
     * Returns the member for a token.
     *
     * @return the member
     */
    Member getMember(String token);

    /**
     * Searches by user id; getMember, by contrast, searches by token.
     */
    Member findMember(String userId);

    /**
     * Returns the member associated with the local user
     *
     * @return local user entry
     */
    Member getSelf();

    /**
     * Stats of the members.
     *
     * @return the stats
     */
    Stats getStats();

    /**
     * All members; getActiveMembers below returns a narrower set.
     */
    GArray<Member> getMembers();

    /**
     * Only the members counted as active.
     */
    GArray<Member> getActiveMembers();
}
