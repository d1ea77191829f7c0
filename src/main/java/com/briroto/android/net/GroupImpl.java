package com.briroto.android.net;

import com.briroto.android.api.BrirotoClient;
import com.briroto.android.api.ImageResource;
import com.briroto.android.api.Invite;
import com.briroto.android.api.MemberEntry;
import com.briroto.android.api.Ticket;
import com.briroto.android.core.GArray;
import com.briroto.android.core.ValueMap;
import com.briroto.android.hal.PhoneUtil;

import java.util.Comparator;
import java.util.Enumeration;

/**
 * Group state: m_members is kept unsorted until read, m_invites holds every invite added, and
 * m_briroto is non-null only while the group is attached to a session.
 */
class GroupImpl implements Group
{
    private Comparator<MemberEntry> m_memberComparator;

    private int m_state;
    private long m_createdTime;
    private long m_updatedTime;

    /**
     * Set by refreshMembers and cleared when getMembers sorts, so at most one change event fires
     * per sort.
     */
    private boolean m_membersDirty;
    private com.briroto.android.hal.VectorArray<MemberEntry> m_members;
    private com.briroto.android.hal.VectorArray<Invite> m_invites;

    private String m_id;
    private String m_inviteToken;
    private long m_inviteExpireTime;

    private String m_name;
    private ImageResource m_owner;
    private boolean m_isPublic;
    /**
     * Server event cursor; also exposed as getEndTime.
     */
    private long m_eventCursor;
    
    private Session m_briroto;
    private EventSink m_listeners;

    private GroupChangeListener m_ticketListener;
    private GroupRefreshTask m_refreshTask;


    public GroupImpl(boolean isPublic)
    {
        this.m_isPublic = isPublic;
        m_id = null;
        m_inviteExpireTime = 0;
        m_state = 0;
        m_members = new com.briroto.android.hal.VectorArray<MemberEntry>();
        m_membersDirty = false;
        m_memberComparator = new EntryOrderComparator();
        m_invites = new com.briroto.android.hal.VectorArray<Invite>();
        m_createdTime = 0;
        m_updatedTime = 0;
        m_eventCursor = 0;
        m_listeners = new EventSink(PhoneUtil.intern("Group"));
    }
    
    /*
    ** Group
    */
    
    public String getId()
    {
        return m_id;
    }

    public int getState()
    {
        return m_state;
    }

    public String getName()
    {
        return m_name;
    }

    public ImageResource getImage()
    {
        return m_owner;
    }

    public GArray<MemberEntry> getMembers()
    {
        // The list is sorted lazily here, so reading members may reorder it in place.
        sortMembers();
        return m_members;
    }
    
    public GArray<Invite> getInvites()
    {
        return m_invites;
    }
    
    public void clearMembers()
    {
        m_invites.removeAllElements();
    }
    
    public MemberEntry getMember(String uid)
    {
        MemberEntry member = null;

        // Null or empty uids never match; members with empty ids are skipped.
        if (false == PhoneUtil.isEmpty(uid))
        {
            int len = m_members.size();
            for (int ii = 0; ii < len; ++ii)
            {
                Member entry = (Member)m_members.elementAt(ii);
                String entryId = entry.getMemberId();

                if ( ! PhoneUtil.isEmpty(entryId))
                {
                    if (uid.equals(entryId))
                    {
                        member = entry;
                        break;
                    }
                }
            }
        }

        return member;
    }
    
    public void setImage(String name, ImageResource owner)
    {
        m_name = name;
        m_owner = owner;
    }

    /**
     * Returns true only in states 0, 2 and 4 (the latter two only while attached); in other states
     * the invite's state and message are still reset but it is not stored.
     */
    public boolean addInvite(Invite incoming, String message)
    {
        boolean added = false;

        if (null != incoming)
        {
            // Set attributes.
            final PrivateInvite invite = (PrivateInvite)incoming;
            invite.setState(0);
            invite.setMessage(message);

            // Join the invite list.
            switch (m_state)
            {
                case 0:
                {
                    // Nothing to do for pending state, add invite to list.
                    m_invites.addElement(incoming);
                    added = true;
                    break;
                }
                case 2:
                {
                    if (m_briroto != null)
                    {
                        // Add invite to list.
                        m_invites.addElement(incoming);

                        // If we've already accepted an invite, add this one for syncing.
                        if (hasAcceptedInvite())
                        {
                            GroupStore store = m_briroto.getGroups();
                            store.sendInvite(PhoneUtil.wrap(this), invite);
                        }

                        added = true;
                    }
                    break;
                }
                case 4:
                {
                    if (m_briroto != null)
                    {
                        // Add invite to list.
                        m_invites.addElement(incoming);

                        // Add invite message for syncing.
                        GroupStore store = m_briroto.getGroups();
                        store.sendInvite(PhoneUtil.wrap(this), invite);

                        added = true;
                    }
                    break;
                }
            }
        }

        return added;
    }
    
    public void close()
    {
        // State 5 means a leave is already in progress, so repeated calls do nothing.
        if ((m_briroto != null) && (5 != m_state))
        {
            GroupStore store = m_briroto.getGroups();
            // Public groups are removed outright (state 6); private ones are left on the server
            // (state 5).
            if (m_isPublic)
            {
                m_state = 6;
                store.dropGroup(PhoneUtil.wrap(this));
            }
            else
            {
                m_state = 5;
                store.leaveGroup(PhoneUtil.wrap(this));
            }
        }
    }

    public long getCreatedTime()
    {
        return m_createdTime;
    }
    
    public void setExpireTime(long time)
    {
        m_updatedTime = time;
    }

    public long getUpdatedTime()
    {
        return m_updatedTime;
    }
    
    public long getDuration()
    {
        // Not tracked, always 0.
        return 0;
    }

    public long getExpireTime()
    {
        // Not tracked, always 0.
        return 0;
    }

    public long getLastSyncTime()
    {
        // Not tracked, always 0.
        return 0;
    }
    
    public boolean isActive()
    {
        return m_isPublic;
    }

    /**
     * Detaching (null) removes all members before the listener is dropped, so their tickets stop
     * notifying this group.
     */
    public void setSession(Session briroto)
    {
        m_briroto = briroto;
        if (null != m_briroto)
        {
            m_ticketListener = new GroupChangeListener(PhoneUtil.wrap(this));
        }
        else
        {
            // Ensure all membership info is cleared.
            refresh();

            // Clear ticket listener.
            m_ticketListener = null;
            m_refreshTask = null;
        }
    }

    public Session getOwner()
    {
        return m_briroto;
    }

    public void setId(String id)
    {
        m_id = id;
    }

    public void setStringValue(String token, long expireTime)
    {
        m_inviteToken = token;
        m_inviteExpireTime = expireTime;
    }

    public String getCode()
    {
        return m_inviteToken;
    }

    public long getStartTime()
    {
        return m_inviteExpireTime;
    }

    public void setState(int state)
    {
        if (state != m_state)
        {
            m_state = state;

            // Sync up pending invites once the group reaches state 4.
            if ((4 == m_state) && (null != m_briroto))
            {
                GroupStore store = m_briroto.getGroups();
                Group group = PhoneUtil.wrap(this);
                // Only invites still in state 0 are sent, so invites already synced are not sent
                // again.
                int len = m_invites.length();
                for (int ii = 0; ii < len; ++ii)
                {
                    PrivateInvite invite = (PrivateInvite)m_invites.at(ii);
                    if (invite.getState() == 0)
                    {
                        store.sendInvite(group, invite);
                    }
                }
            }
        }
    }
    
    public void setName(String name)
    {
        m_name = name;
    }

    public void setTime(long cursor)
    {
        m_eventCursor = cursor;
    }

    /**
     * Returns the event cursor, which GroupEventsRequest sends as "next".
     */
    public long getEndTime()
    {
        return m_eventCursor;
    }

    /**
     * Requires an attached owner; m_briroto is dereferenced when the member has no user.
     */
    public void addMember(Member added)
    {
        // Access raw member.
        String uid = added.getMemberId();
        m_members.addElement(added);

        // Make sure the member's user reference is set.
        if (added.getMember() == null)
        {
            MessageStore store = m_briroto.getMembers();
            // The user is looked up or created first and added to the store only if it isn't
            // already tracked.
            Participant friend = store.findMember(uid, false);

            // Add the user to the store if it isn't tracked yet.
            if (store.getMember(uid) == null)
            {
                store.addMember(friend);
            }

            // Set friend pointer, used to retrieve invite attributes.
            added.setUser(friend);
        }

        // Bind the member's ticket if it has an invite code.
        String ticketId = added.getInviteCode();
        if (!PhoneUtil.isEmpty(ticketId))
        {
            bindTicket(added, ticketId);
        }

        // Dispatch changes.
        onEvent(m_briroto, 10, 16, added);
    }

    /**
     * Works detached too; the event is sent only while attached, then the member's references are
     * cleared.
     */
    public void removeMember(Member removed)
    {
        // Drop the member from the list.
        m_members.removeElement(removed);

        // Unbind memorized ticket listener.
        Ticket ticket = removed.getTicket();
        if (ticket != null) ticket.removeListener(m_ticketListener);

        // Dispatch changes if the group is still attached.
        if (m_briroto != null)
        {
            onEvent(m_briroto, 10, 32, removed);
        }

        // Reset instance member references.
        removed.setUser(null);
        removed.setInviteCode(null);
        removed.setTicket(null, 0);
    }

    public void setMembers(com.briroto.android.hal.VectorArray<Member> members)
    {
        // Working copy: entries matched by uid are removed, and whatever remains afterwards left
        // the group.
        com.briroto.android.hal.VectorArray<MemberEntry> previous = new com.briroto.android.hal.VectorArray<MemberEntry>(m_members);
        int count = members.size();
        for (int ii = 0; ii < count; ++ii)
        {
            Member member = members.elementAt(ii);
            boolean handled = false;
            String uid = member.getMemberId();

            // See if member already exists.
            int len = previous.size();
            for (int jj = 0; jj < len; ++jj)
            {
                Member previousEntry = (Member)previous.elementAt(jj);
                String destUid = previousEntry.getMemberId();

                // uid must be non-null here; a member with a null user id throws
                // NullPointerException.
                if (uid.equals(destUid))
                {
                    // Process pair and remove from source.
                    replaceMember(previousEntry, member);
                    previous.removeElementAt(jj);
                    handled = true;
                    break;
                }
            }

            // Handle brand new entries.
            if ( ! handled)
            {
                addMember(member);
            }
        }

        // All entries remaining in the previous list have been removed.
        count = previous.size();
        for (int ii = 0; ii < count; ++ii)
        {
            removeMember((Member)previous.elementAt(ii));
        }
    }
    
    public void replaceMember(Member original, Member updated)
    {
        setMemberName(original, updated.getInviteCode());
    }
    
    /**
     * Rebinds only when the invite code appears, disappears, or changes; an unchanged code does
     * nothing.
     */
    public void setMemberName(Member entry, String ticketId)
    {
        TicketImpl ticket = (TicketImpl)entry.getTicket();
        if (ticket == null)
        {
            // No ticket yet, bind one if an invite code appears.
            if (ticketId != null)
            {
                m_briroto.getMembers();
                bindTicket(entry, ticketId);
            }
        }
        else
        {
            // Check if invite ticket has been removed.
            if (ticketId == null)
            {
                bindTicket(entry, null);
            }
            else
            {
                // Check if invite ticket has changed.
                String currentId = entry.getInviteCode();
                if (!ticketId.equals(currentId))
                {
                    // Rebind the new ticket.
                    m_briroto.getMembers();
                    bindTicket(entry, ticketId);
                }
            }
        }
    }
    
    public void refresh()
    {
         // Always removes the first element, since removeMember shrinks the list.
         while (m_members.size() > 0)
         {
             removeMember((Member)m_members.elementAt(0));
         }
    }
    
    public void setMaxMembers(int code)
    {
        // Nothing to do.
    }
    
    public void setMinMembers(int code)
    {
        // Nothing to do.
    }
    
    /*
    ** GroupImpl
    */
    
    private void bindTicket(Member member, String ticketId)
    {
        TicketImpl ticket;
        if (ticketId != null)
        {
            // The local user's ticket comes from the ticket store.
            Participant user = (Participant)member.getMember();
            // The local user's ticket is already in the ticket store and is not listened to; other
            // members' tickets are requested from the group store.
            if (user.isMe())
            {
                ticket = (TicketImpl)m_briroto.getTicketStore().findTicketByInviteCode(ticketId);
            }
            else
            {
                // Activate the ticket store request.
                GroupStore store = m_briroto.getGroups();
                ticket = (TicketImpl)store.createMemberTicket(PhoneUtil.wrap(this), member, ticketId);
                if (ticket != null)
                {
                    // Add listener if this is a new ticket reference.
                    ticket.addListener(m_ticketListener);
                }
            }
        }
        else
        {
            // This occurs when you leave a group.
            ticket = null;
        }

        // Save the ticket instance.
        member.setInviteCode(ticketId);
        // The ticket is stamped with the session time; requires an attached owner.
        member.setTicket(ticket, m_briroto.getTime());

        // Dispatch changes.
        onEvent(m_briroto, 10, 512, member);
    }

    private void sortMembers()
    {
        // Process dirty flag and sort list in-place if necessary.
        if (m_membersDirty)
        {
            m_membersDirty = false;

            // Use the element comparator to sort the list.
            m_members.sort(m_memberComparator);
        }
    }
    
    /**
     * Runs on the handler; clearing the task first lets a later change schedule another refresh.
     */
    protected void refreshMembers()
    {
        // Clear memorized reference to waiting task.
        clearRefreshTask();

        // Mark the members dirty and notify once until they are sorted again.
        if (!m_membersDirty)
        {
            m_membersDirty = true;
            if (m_briroto != null)
            {
                onEvent(m_briroto, 10, 64, PhoneUtil.wrap(this));
            }
        }
    }

    /**
     * Coalesces bursts of ticket changes into one posted refresh.
     */
    protected void scheduleRefresh()
    {
        // Post a refresh unless one is already scheduled or the members are already dirty.
        if ((m_briroto != null) && (m_refreshTask == null) && ( ! m_membersDirty))
        {
            m_refreshTask = new GroupRefreshTask(PhoneUtil.wrap(this));
            m_briroto.getScheduler().post(m_refreshTask);
        }
    }

    private void clearRefreshTask()
    {
        m_refreshTask = null;
    }

    private boolean hasAcceptedInvite()
    {
        final int live_invite_time = m_briroto.getSettings().getLevel();
        // Example: time 10000 with lifetime 3000 gives cutoff 7000; tickets expiring before it end
        // the scan.
        final long cutoff = m_briroto.getTime() - live_invite_time;

        final GArray<Ticket> ticketsArray = m_briroto.getTicketStore().getTickets();
        final int ticketsArray_count = ticketsArray.length();
        for (int ii = 0; ii < ticketsArray_count; ++ii)
        {
            final Ticket ticket = ticketsArray.at(ii);

            // Break, not continue: tickets are assumed to be ordered so that all later ones are
            // older too.
            if (ticket.getExpireTime() < cutoff)
            {
                break;
            }

            // Look for an invite of type 7 in state 4 addressed to this group.
            final GArray<Invite> invites = ticket.getInvites();
            final int invites_count = invites.length();
            for (int jj = 0; jj < invites_count; ++jj)
            {
                final Invite invite = invites.at(jj);
                if ((7 == invite.getType()) && 
                    (4 == invite.getState()) && 
                    invite.getAddress().equals(m_name))
                {
                    return true;
                }
            }
        }

        return false;
    }

    /*
    ** IStorable
    */

    public void onResult(ValueMap into, int flags)
    {
        // Only pub, id and nm are persisted; members, invites and state are not.
        into.put(PhoneUtil.intern("pub"), m_isPublic);

        if (!PhoneUtil.isEmpty(m_id)) into.put(PhoneUtil.intern("id"), m_id);
        if (!PhoneUtil.isEmpty(m_name)) into.put(PhoneUtil.intern("nm"), m_name);
    }

    public void onError(ValueMap from)
    {
        m_isPublic = (0 != from.getLong(PhoneUtil.intern("pub")));

        // Absent keys load as whatever getString returns for a missing entry.
        m_id = from.getString(PhoneUtil.intern("id"));
        m_name = from.getString(PhoneUtil.intern("nm"));
    }

    /*
    ** IDispatcher
    */

    public boolean addListener(com.briroto.android.api.EventListener listener)
    {
        return m_listeners.addListener(listener);
    }

    public boolean removeListener(com.briroto.android.api.EventListener listener)
    {
        return m_listeners.removeListener(listener);
    }

    public boolean removeAllListeners()
    {
        return m_listeners.removeAllListeners();
    }

    public GArray<com.briroto.android.api.EventListener> getListeners()
    {
        return m_listeners.getListeners();
    }

    public void onEvent(BrirotoClient briroto, int eventType, int eventDetail, Object extraInfo)
    {
        m_listeners.eventsOccurred(PhoneUtil.wrap(this), briroto, eventType, eventDetail, extraInfo);
    }

    /*
    ** IPropertyStore
    */

    public boolean containsKey(long key)
    {
        // Properties live in the event sink alongside the listeners.
        return m_listeners.hasProperty(key);
    }

    public void setValue(long key, Object value)
    {
        m_listeners.setProperty(key, value);
    }

    public Object getValue(long key)
    {
        return m_listeners.getProperty(key);
    }

    public void removeValue(long key)
    {
        m_listeners.removeProperty(key);
    }

    public Enumeration<Long> getKeys()
    {
        return m_listeners.propertyKeys();
    }

    public void attach(com.briroto.android.api.GObservable source)
    {
        m_listeners.copyPropertiesFrom(source);
    }
}
