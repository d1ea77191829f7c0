package com.briroto.android.net;

import com.briroto.android.api.EventListener;
import com.briroto.android.api.BrirotoClient;
import com.briroto.android.api.Member;
import com.briroto.android.api.MemberEntry;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.PhoneUtil;

/**
 * Mirrors session membership into a CurrentGroup and listens on each member for changes.
 */
class MembershipListener implements EventListener
{
    public MembershipListener(CurrentGroup group)
    {
        store = group;
    }

    public void setSession(Session session)
    {
        this.session = session;
        MessageStore messageStore = this.session.getMembers();
        GArray<Member> members = messageStore.getMembers();
        int nCount = members.length();
        for (int i = 0; i < nCount; ++i)
        {
            addMember(members.at(i));
        }
        // Registration happens after seeding so the initial members are not added twice by events.
        this.session.addListener(PhoneUtil.cast(this));
    }

    public void stop()
    {
        // Must run while session is still set; calling stop twice throws on the null session.
        session.removeListener(PhoneUtil.cast(this));

        GArray<MemberEntry> members = store.getMembers();
        int nCount = members.length();
        if (nCount > 0)
        {
            EventListener listener = PhoneUtil.cast(this);
            for (int i = 0; i < nCount; ++i)
            {
                MemberEntry entry = members.at(i);
                Member member = entry.getMember();
                if (null != member)
                {
                    member.removeListener(listener);
                }
            }
        }
        session = null;
    }

    //================================================================================
    // Member Entry Management
    //================================================================================

    private void addMember(Member member)
    {
        TicketMembership newMembership = new TicketMembership(member, null);
        store.addMember(newMembership);
        // Every added member is also listened on, so removal must detach the listener as well.
        member.addListener(PhoneUtil.cast(this));
    }

    private void removeMember(Member member)
    {
        com.briroto.android.net.Member membership = (com.briroto.android.net.Member) findMemberEntry(member);
        if (null != membership)
        {
            store.removeMember(membership);
        }
        // The listener is detached even when no matching entry was found.
        member.removeListener(PhoneUtil.cast(this));
    }

    private MemberEntry findMemberEntry(Member member)
    {
        MemberEntry result = null;

        GArray<MemberEntry> entries = store.getMembers();
        int nCount = entries.length();

        for (int i = 0; i < nCount; ++i)
        {
            MemberEntry entry = entries.at(i);
            // Matches by reference identity, not equals, so a distinct but equal Member is not
            // found.
            if (member == entry.getMember())
            {
                result = entry;
                break;
            }
        }

        return result;
    }

    @Override
    public void onEvent(BrirotoClient emitter, int eventName, int info, Object extra)
    {
        switch (eventName)
        {
            case 65538:
                if ((info & 0x20) != 0)
                {
                    Member member = (Member)extra;
                    addMember(member);
                    // New members are forwarded to the session store only while the group is
                    // tracking.
                    if (store.isTracking())
                    {
                        ((Session)emitter).getMembers().addMember((Participant)member);
                    }
                }
                else if ((info & 0x40) != 0)
                {
                    Member member = (Member)extra;
                    removeMember(member);
                }
                else if ((info & 0x10000) != 0)
                {
                    store.updateOrder();
                }
                break;
            case 3:
                // Member-level change events are re-dispatched from the group with the matching
                // entry as extra.
                if (0 != (info & 2))
                {
                    com.briroto.android.net.Member membership = (com.briroto.android.net.Member) findMemberEntry((Member) extra);
                    if (null != membership)
                    {
                        store.onEvent(emitter, 10, 512, membership);
                    }
                }
                break;
        }
    }

    private CurrentGroup store;
    private Session session;
}
