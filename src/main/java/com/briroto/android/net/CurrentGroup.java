package com.briroto.android.net;

import com.briroto.android.api.EventListener;
import com.briroto.android.api.BrirotoClient;
import com.briroto.android.api.ImageResource;
import com.briroto.android.api.Invite;
import com.briroto.android.api.MemberEntry;
import com.briroto.android.api.GObservable;
import com.briroto.android.core.GArray;
import com.briroto.android.core.ValueMap;
import com.briroto.android.hal.PhoneUtil;
import com.briroto.android.hal.VectorArray;

import java.util.Comparator;
import java.util.Enumeration;

/**
 * Group whose member list is fed by a MembershipListener while a session is attached; most other
 * Group accessors are fixed placeholder values.
 */
class CurrentGroup implements Group
{
    public CurrentGroup()
    {
    }

    @Override
    public String getId()
    {
        return null;
    }

    @Override
    public int getState()
    {
        return 4;
    }

    @Override
    public String getName()
    {
        return null;
    }

    @Override
    public void setName(String name)
    {
    }

    @Override
    public String getCode()
    {
        return null;
    }

    @Override
    public void setId(String title)
    {
    }

    @Override
    public long getCreatedTime()
    {
        return 0;
    }

    @Override
    public long getUpdatedTime()
    {
        return 0;
    }

    @Override
    public void setTime(long updateTime)
    {
    }

    @Override
    public long getStartTime()
    {
        return 0;
    }

    @Override
    public long getEndTime()
    {
        return 0;
    }

    @Override
    public long getExpireTime()
    {
        return 0;
    }

    @Override
    public void setStringValue(String id, long expiry)
    {
    }

    @Override
    public ImageResource getImage()
    {
        return null;
    }

    @Override
    public void setImage(String mediaType, ImageResource image)
    {
    }

    @Override
    public void addMember(Member member)
    {
        // The entry is stored before the event is dispatched so listeners that call getMembers()
        // already see it.
        members.addElement(member);
        onEvent(session, 10, 16, member);
    }

    @Override
    public void removeMember(Member member)
    {
        // Removal uses element equality; dispatch happens even when the entry was not present.
        members.removeElement(member);
        onEvent(session, 10, 32, member);
    }

    @Override
    public void setMembers(VectorArray<Member>members)
    {
    }

    @Override
    public void replaceMember(Member oldMember, Member newMember)
    {
    }

    @Override
    public void setMemberName(Member member, String title)
    {
    }

    @Override
    public GArray<MemberEntry> getMembers()
    {
        // Sorting is deferred until a reader asks, so a burst of updateOrder() calls costs one sort.
        sortMembers();
        return members;
    }

    @Override
    public MemberEntry getMember(String id)
    {
        // Null or empty ids never match, and entries with an empty member id are skipped too.
        if (PhoneUtil.isEmpty(id))
        {
            return null;
        }
        int nSize = members.size();
        for (int i = 0; i < nSize; ++i)
        {
            Member member = (Member) members.elementAt(i);
            String memberId = member.getMemberId();
            if ((!PhoneUtil.isEmpty(memberId)) && (id.equals(memberId)))
            {
                return member;
            }
        }
        return null;
    }

    @Override
    public GArray<Invite> getInvites()
    {
        return null;
    }

    @Override
    public void onResult(ValueMap response, int context)
    {
    }

    @Override
    public void onError(ValueMap response)
    {
    }

    @Override
    public void setMaxMembers(int level)
    {
        // Tracking starts only at level 1 and stops only at level 0; other levels leave the flag
        // and the store untouched.
        if ((1 == level) && (null != session))
        {
            tracking = true;
            session.getServerPost().flush();
        }
    }

    @Override
    public void setMinMembers(int level)
    {
        if ((0 == level) && (null != session))
        {
            tracking = false;
            session.getServerPost().setEnabled(false);
        }
    }

    @Override
    public void setExpireTime(long duration)
    {
    }

    @Override
    public boolean addInvite(Invite invite, String joker)
    {
        return true;
    }

    @Override
    public void refresh()
    {
    }

    @Override
    public void clearMembers()
    {
    }

    @Override
    public void close()
    {
        if (null == session)
        {
            return;
        }
    }

    @Override
    public void setState(int state)
    {
    }

    @Override
    public long getLastSyncTime()
    {
        return 0;
    }

    @Override
    public long getDuration()
    {
        return 0;
    }

    @Override
    public boolean isActive()
    {
        return false;
    }

    @Override
    public void setSession(Session session)
    {
        this.session = session;
        // Attaching a session builds a fresh listener that immediately adds an entry for every
        // current member of the session store.
        if (null != this.session)
        {
            membershipListener = new MembershipListener(PhoneUtil.cast(this));
            membershipListener.setSession(this.session);
        }
        else
        {
            // Passing null while no session was ever attached throws, because membershipListener
            // is still null.
            membershipListener.stop();
            membershipListener = null;
        }
    }

    @Override
    public Session getOwner()
    {
        return session;
    }

    public void updateOrder()
    {
        // Only the first call after a sort marks the list dirty and emits the event; repeated
        // calls before the next getMembers() are silent.
        if (!sortNeeded)
        {
            sortNeeded = true;
            if (null != session)
            {
                onEvent(session, 10, 64, null);
            }
        }
    }

    public boolean isTracking()
    {
        return tracking;
    }

    private void sortMembers()
    {
        if (sortNeeded)
        {
            sortNeeded = false;
            members.sort(memberComparator);
        }
    }

    /**
     * Holds Member instances in practice; findMember casts each element back.
     */
    private VectorArray<MemberEntry> members = new VectorArray<MemberEntry>();
    private Comparator<MemberEntry> memberComparator = new EntryOrderComparator();
    private boolean sortNeeded = false;
    private boolean tracking = false;
    private EventSink eventSink = new EventSink(PhoneUtil.getLabel("Group"));
    private Session session;
    private MembershipListener membershipListener;

    //================================================================================
    // EventSink methods
    //================================================================================

    @Override
    public boolean addListener(EventListener listener)
    {
        return eventSink.addListener(listener);
    }

    @Override
    public boolean removeListener(EventListener listener)
    {
        return eventSink.removeListener(listener);
    }

    @Override
    public boolean removeAllListeners()
    {
        return eventSink.removeAllListeners();
    }

    @Override
    public GArray<EventListener> getListeners()
    {
        return eventSink.getListeners();
    }

    @Override
    public void onEvent(BrirotoClient emitter, int eventType, int info, Object extra)
    {
        eventSink.eventsOccurred(PhoneUtil.cast(this), emitter, eventType, info, extra);
    }

    //================================================================================
    // Observable methods
    //================================================================================

    @Override
    public boolean containsKey(long id)
    {
        return eventSink.hasProperty(id);
    }

    @Override
    public void setValue(long id, Object obj)
    {
        eventSink.setProperty(id, obj);
    }

    @Override
    public Object getValue(long id)
    {
        return eventSink.getProperty(id);
    }

    @Override
    public void removeValue(long id)
    {
        eventSink.removeProperty(id);
    }

    @Override
    public Enumeration<Long> getKeys()
    {
        return eventSink.propertyKeys();
    }

    @Override
    public void attach(GObservable sourceObservable)
    {
        eventSink.copyPropertiesFrom(sourceObservable);
    }
}
