package com.briroto.android.api;

import com.briroto.android.core.GArray;

import java.util.Enumeration;

/**
 * An observable collection of group sessions; addSession can refuse when isFull reports true.
 */
public interface GroupList extends GObservable {
    /**
     * Gets all GroupSessions
     *
     * @return all GroupSessions
     */
    GArray<GroupSession> getSessions();

    /**
     * Gets all active GroupSessions
     *
     * @return all active GroupSessions
     */
    GArray<GroupSession> getActiveSessions();

    /**
     * Returns whether the list is empty.
     *
     * @return whether the group session list is empty or not
     */
    boolean isEmpty();

    /**
     * @return prepared enumeration to allow iteration.
     */
    Enumeration<GroupSession> getEnumeration();

    /**
     * Clears the GroupList of any GroupSessions
     */
    void clear();

    /**
     * Determines whether the list is full or not.
     *
     * @return true if the list is full, false otherwise
     */
    boolean isFull();

    /**
     * Adds a GroupSession to the current GroupList.
     *
     * @param groupSession the GroupSession to add
     *
     * @return If added or not
     */
    boolean addSession(GroupSession groupSession);
    /**
     * Remove a GroupSession from the sessions list
     *
     * @param groupSession session to remove
     * @return whether the session was removed
     */
    boolean removeSession(GroupSession groupSession);

    /**
     * Returns the index of the passed session.
     *
     * @param groupSession session to find
     * @return index of the passed session
     */
    int indexOf(GroupSession groupSession);


    /**
     * Does this contain an ID
     *
     * @param id the id to look for in the list
     * @return true if found, false otherwise
     */
    boolean containsId(String id);

    /**
     * Returns the position of the passed session.
     *
     * @param groupSession session to find
     *
     * @return position of the passed session
     */
    int positionOf(GroupSession groupSession);

    /**
     * Returns a group based off of an id
     *
     * @param id the id to search for
     * @return a group session object
     */
    GroupSession findSession(String id);

    /**
     * Returns a group based off of an id
     *
     * @param id the id to search for
     *
     * @return a group session object
     */
    GroupSession findById(String id);

    /**
     * Returns a group based off of a name
     *
     * @param id the name to search for
     * @return a group session object
     */
    GroupSession findByName(String id);

    /**
     * Sets whether the list is sorted.
     *
     * @param enable true to sort
     */
    void setSorted ( boolean enable );
}
