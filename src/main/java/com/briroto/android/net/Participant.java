/*
 * A Member that is also an EntityCallback and Stoppable, bound to a Session and holding
 * PrivateTicket objects through addTicket and removeTicket. It takes location points, notes with
 * properties, sharing start and stop, pending submission, and display settings such as nickname,
 * title, visibility and tracking.
 */
package com.briroto.android.net;

import com.briroto.android.api.Member;
import com.briroto.android.core.LocationFix;
import com.briroto.android.core.ValueMap;

public interface Participant extends EntityCallback, Stoppable, Member
{
    void setNickname(String nickname);
    void setVisible(boolean visible);
    void setTracking(boolean tracking);
    void copyMember(Participant copyFrom, Session session);
    void addTicket(PrivateTicket ticket);
    Session getSession();
    void setTitle(String title);
    void setSession(Session session);
    void removeTicket(PrivateTicket ticket);
    void addPoint(LocationFix point);
    boolean sendNote(long startTime, String note, ValueMap properties);

    boolean isActive();
    com.briroto.android.api.Ticket getTicket();
    void startSharing();
    void stopSharing();
    boolean submitPending();
}
