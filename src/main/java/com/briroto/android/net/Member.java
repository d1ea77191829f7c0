package com.briroto.android.net;

import com.briroto.android.api.MemberEntry;
import com.briroto.android.api.Ticket;

/**
 * Member object.
 */
public interface Member extends MemberEntry
{
    /**
     * Sets user id for member object.
     *
     * @param   id      User id.
     */
    void setMemberId(String id);

    /**
     * Sets users nickname for member object.
     *
     * @param   nick    Nickname.
     */
    void setInviteCode(String nick);

    /**
     * Adds a ticket object for the tracked member.
     *
     * @param   ticket          Ticket associated with the object.
     * @param   endTime         End time.
     */
    void setTicket(Ticket ticket, long endTime);

    /**
     * Sets internal member object.
     *
     * @param member    Member to use.
     */
    void setUser(com.briroto.android.api.Member member);

    /**
     * Retrieves user id for member object.
     *
     * @return  The user id.
     */
    String getMemberId();

    /**
     * Retrieves user nickname for member object.
     *
     * @return  User nick name.
     */
    String getInviteCode();
}
