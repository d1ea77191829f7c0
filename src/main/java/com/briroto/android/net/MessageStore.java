package com.briroto.android.net;

import com.briroto.android.api.MemberList;
import com.briroto.android.api.PlaceholderSource;
import com.briroto.android.core.ValueMap;

/**
 * Member store with pending, accepted and rejected members, plus stored messages.
 */
public interface MessageStore extends MemberList
{
    Member2 addMember(Member2 member);
    void addPending(Member2 member);
    void refresh();
    void removeMember(Member2 member);
    void removePending(Member2 member);
    void acceptMember(Member2 member);
    void rejectMember(Member2 member);
    void updateMember(Member2 member);
    com.briroto.android.api.Ticket findInvite(PlaceholderSource inviteCode);
    /**
     * pending chooses whether the pending or the accepted members are searched.
     */
    Member2 findMember(String memberId, boolean pending);
    void setActive(boolean active);
    void setMuted(String name, boolean muted);
    void save();
    void loadSession(Session session, ValueMap values);
    void storeMessage(String id, long timestamp, String message, ValueMap properties);
    void stop();
    boolean hasPending();
    void deactivateAll();
}
