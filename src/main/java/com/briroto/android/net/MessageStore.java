/*
 * A MemberList of Participant objects that also keeps a separate pending set. Members can be
 * added, updated or removed, pending ones can be accepted or rejected, and findMember takes an id
 * plus a pending flag. It also resolves an api Ticket from a PlaceholderSource, mutes by name,
 * stores messages with a timestamp and properties, and loads its state from a Session plus a
 * ValueMap.
 */
package com.briroto.android.net;

import com.briroto.android.api.MemberList;
import com.briroto.android.api.PlaceholderSource;
import com.briroto.android.core.ValueMap;

public interface MessageStore extends MemberList
{
    Participant addMember(Participant member);
    void addPending(Participant member);
    void refresh();
    void removeMember(Participant member);
    void removePending(Participant member);
    void acceptMember(Participant member);
    void rejectMember(Participant member);
    void updateMember(Participant member);
    com.briroto.android.api.Ticket findInvite(PlaceholderSource inviteCode);
    Participant findMember(String memberId, boolean pending);
    void setActive(boolean active);
    void setMuted(String name, boolean muted);
    void save();
    void loadSession(Session session, ValueMap values);
    void storeMessage(String id, long timestamp, String message, ValueMap properties);
    void stop();
    boolean hasPending();
    void deactivateAll();
}
