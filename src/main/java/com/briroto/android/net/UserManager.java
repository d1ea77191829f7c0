/*
 * Tracks the session's members and persists them; loadSession must run first. It stores the
 * session, creates the self member, adds it to the member list and as the first shared member,
 * registers a ticket cache listener and restores saved members; stop saves, detaches and clears.
 * Members sit in several structures at once: an id cache, an ordered member list, a lookup by id
 * or self name, a shared list and per-member reference counts. Shared-list changes write through
 * saveUsers, which is suppressed while restoring. Sorting is lazy: refresh marks it pending and
 * getMembers sorts on the next read.
 */
package com.briroto.android.net;

import com.briroto.android.api.Member;
import com.briroto.android.api.PlaceholderSource;
import com.briroto.android.api.Stats;
import com.briroto.android.api.Ticket;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.ValueMap;
import com.briroto.android.hal.FileStore;
import com.briroto.android.hal.PhoneUtil;
import com.briroto.android.hal.VectorArray;

import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 *
 *  @private
 */
class UserManager implements MessageStore
{
    public UserManager()
    {
        // _context stays null until loadSession; save and cacheUser check it, but removeMember,
        // addPending and the other event-firing methods dereference it.
        _usersById = new Hashtable<String, GCommon>();
        _activeUsers = new VectorArray<Member>();
        _usersByName = new Hashtable<String, GCommon>();
        _sharedUsers = new VectorArray<Member>();
        _orderedUsers = new RefCounter<Member>();
        _sortEnabled = false;
        _comparator = new UserSortComparator();
        _sortPending = false;
        _persistUsers = true;
        _storage = new PersistentStore();
        _loading = false;
    }

    @Override
    public GArray<Member> getMembers()
    {
        // The returned list is the live member list, sorted first if a refresh is pending and
        // sorting is enabled.
        sortIfPending();

        return _activeUsers;
    }

    @Override
    public Member getSelf()
    {
        return _selfUser;
    }

    @Override
    public Stats getStats()
    {
        return _ticketList;
    }

    @Override
    public void setFiltered(boolean enabled)
    {
        // Only the flag changes here; the sort itself waits for the next getMembers call.
        _sortEnabled = enabled;

        refresh();
    }

    @Override
    public boolean hasPending()
    {
        // True if any shared member's current ticket has a state bit from mask 0x18 set.
        return hasActiveTicket(_sharedUsers.elements());
    }

    /**
     * True while no user is known.
     */
    @Override
    public boolean isEmpty()
    {
        return _usersById.isEmpty();
    }

    @Override
    public GArray<Member> getActiveMembers()
    {
        return _sharedUsers;
    }

    @Override
    public void setSorted(boolean persistUsers)
    {
        _persistUsers = persistUsers;

        // With persistence off, saveUsers writes only the self entry, so saving at once drops the
        // other members from storage.
        if (!_persistUsers)
        {
            save();
        }
    }

    @Override
    public void deactivateAll()
    {
        int count = _sharedUsers.size();

        // Starts at 1 to skip index 0, which loadSession fills with the self member; each other
        // shared member gains one reference count.
        for (int ii=1; ii<count; ++ii)
        {
            indexOf(_sharedUsers.elementAt(ii));
        }
    }

    @Override
    public void setEnabled(boolean active)
    {
        // Enabling resets every count; disabling takes one reference from each non-self shared
        // member.
        if (active)
        {
            _orderedUsers.clear();
        }
        else
        {
            int count = _sharedUsers.size();

            for (int ii=1; ii<count; ++ii)
            {
                lastIndexOf(_sharedUsers.elementAt(ii));
            }
        }
    }


    @Override
    public int indexOf(Member user)
    {
        // Returns -1 for the self member or one not in the shared list, otherwise the new count.
        // Only a first reference (count 1) sets the server queue timeout to 5000, so a second call
        // returning 2 leaves it alone.
        int priority = -1;

        if (_sharedUsers.contains(user))
        {
            if (!user.isMe())
            {
                priority = _orderedUsers.increment(user);

                if ((1 == priority) && (null != _context))
                {
                    ServerRequestQueue tasker = _context.getServerPost();
                    tasker.setTimeout(5000);
                }
            }
        }

        return priority;
    }

    @Override
    public int lastIndexOf(Member user)
    {
        return _orderedUsers.decrement(user);
    }

    @Override
    public int positionOf(Member user)
    {
        return _orderedUsers.count(user);
    }

    @Override
    public Enumeration<Member> getEnumeration()
    {
        return _orderedUsers.keys();
    }

    @Override
    public boolean isLoaded()
    {
        // Same test as hasPending, but over the members that currently hold a reference count.
        return hasActiveTicket(_orderedUsers.keys());
    }

    private boolean hasActiveTicket(Enumeration<Member> enums)
    {
        boolean hasActiveTicket = false;

        while (enums.hasMoreElements())
        {
            // Every element must be a Participant, or the cast throws ClassCastException.
            Participant member = (Participant)enums.nextElement();

            Ticket ticket = member.getCurrentTicket();

            // Either bit of mask 0x18 is enough, and the scan stops at the first match.
            if ((null != ticket) && ((ticket.getState() & 0x18) != 0))
            {
                hasActiveTicket = true;
                break;
            }
        }

        return hasActiveTicket;
    }

    @Override
    public Member getMember(String name)
    {
        Member user = null;

        // Hashtable rejects null keys, so null or empty names return null without a lookup.
        if (!PhoneUtil.isEmpty(name))
        {
            user = (Member)_usersByName.get(name);
        }

        return user;
    }

    @Override
    public Member getMemberById(long id)
    {
        // Linear scan over the member list, skipping the self member, returning the first member
        // with a ticket whose code start time equals id; the cost grows with members times
        // tickets.
        Enumeration<Member> enums = _activeUsers.elements();

        while (enums.hasMoreElements())
        {
            Member member = enums.nextElement();

            if (member.isMe())
            {
                continue;
            }

            // check over all tickets in the entry
            GArray<Ticket> tickets = member.getTickets();

            for (int ii=0; ii<tickets.length(); ++ii)
            {
                PrivateTicket ticket = (PrivateTicket)tickets.at(ii);

                if (ticket.getCodeStartTime() == id)
                {
                    return member;
                }
            }
        }

        return null;
    }

    @Override
    public Member findMember(String idText)
    {
        // A converted value of 0 is treated as no id and yields null without scanning.
        long id = CodeUtil.toLong(idText);

        return (0L == id) ? null : getMemberById(id);
    }

    @Override
    public Ticket getTicket(long id)
    {
        // Same scan as getMemberById, returning the matching ticket instead of its member.
        Enumeration<Member> enums = _activeUsers.elements();

        while (enums.hasMoreElements())
        {
            Member member = enums.nextElement();

            if (member.isMe())
            {
                continue;
            }

            // check over all tickets in the entry
            GArray<Ticket> tickets = member.getTickets();

            for (int ii=0; ii<tickets.length(); ++ii)
            {
                PrivateTicket t = (PrivateTicket)tickets.at(ii);

                if (t.getCodeStartTime() == id)
                {
                    return t;
                }
            }
        }

        return null;
    }

    @Override
    public Ticket getTicket(String idText)
    {
        long id = CodeUtil.toLong(idText);

        return (0L == id) ? null : getTicket(id);
    }

    //
    // PERSISTED OBJECT METHODS
    //

    @Override
    public void loadSession(Session context, ValueMap settings)
    {
        // save off the context
        _context = context;

        // prepare the persistent store
        _storage.start(context, null, PhoneUtil.literal("users_v2"));

        // create self user
        _selfUser = new ParticipantImpl();
        _selfUser.setVisible(true);

        // removeMember adds self to the member list and fires an add event through _context, which
        // is why the session is stored first; addPending then makes self shared member 0, which
        // the index-1 loops in this class rely on.
        removeMember(_selfUser);
        addPending(_selfUser);

        // add a tracking ticket
        PrivateTicket ticket = new TicketImpl(true);
        // The tracking ticket's owner stats serve as the ticket list returned by getStats and
        // cleared by the cache listener.
        _selfUser.addTicket(ticket);

        // create our ticket cache
        _ticketList = (TicketList)ticket.getOwnerStats();

        _cache = new TicketCacheListener(_ticketList);
        // stop removes this listener again.
        context.addListener(_cache);

        String query = null;

        // if there are settings, grab previous user name
        if (null != settings)
        {
            // The saved name under "un" names the self member, caches it and queues a user request
            // without saving; it is also the value restoreUsers compares with the stored self id.
            query = settings.getString(PhoneUtil.literal("un"));

            if (null != query)
            {
                setMuted(query, false);
            }
        }

        // restore user state
        load(query);
    }

    /**
     * Order matters: saveUsers needs _selfUser, which clear nulls, and clear fires remove events
     * through _context, so the context is dropped last.
     */
    @Override
    public void stop()
    {
        // remove ticket caching
        _context.removeListener(_cache);
        _cache = null;

        // write out stored users
        saveUsers();

        // stop the persistent store
        _storage.stop();

        // remove all saved users
        clear();

        // drop the context
        _context = null;
    }

    @Override
    public void setActive(boolean active)
    {
        // Sets the active flag on every ticket of every non-self member.
        Enumeration<Member> enums = _activeUsers.elements();

        while (enums.hasMoreElements())
        {
            Member member = enums.nextElement();

            if (member.isMe())
            {
                continue;
            }

            // set to active (or not) for all user tickets
            GArray<Ticket> tickets = member.getTickets();

            for (int ii=0; ii<tickets.length(); ++ii)
            {
                // set ticket to active
                ((PrivateTicket)tickets.at(ii)).setActive(active);
            }
        }

        // save when going inactive
        if (!active)
        {
            // Going inactive also persists members, which save skips when no session is loaded.
            save();
        }
    }

    @Override
    public void save()
    {
        // No-op before loadSession and after stop, when _context is null.
        if (null != _context)
        {
            saveUsers();
        }
    }

    /**
     * Builds the file name with the same key handed to the store in loadSession, and needs no
     * loaded session.
     */
    public static void deleteUserFile(FileStore store, String userId)
    {
        // remove any stored file for the user
        String fileName = PersistentStore.buildFileName(userId, PhoneUtil.literal("users_v2"));

        store.deleteFile(fileName);
    }

    //
    // INTERNAL METHODS
    //

    @Override
    public Ticket findInvite(PlaceholderSource handle)
    {
        PrivateTicket ticket = null;

        if (null != handle)
        {
            // get the user/ticket the handle points at
            Participant entry = (Participant)handle.getMember();
            ticket = (PrivateTicket)handle.getTicket();

            if ((null != entry) && (null != ticket))
            {
                String id = entry.getId();
                long ticketId = ticket.getCodeStartTime();
                boolean isSelf = entry.isMe();

                // An invite is processed only for another member with a non-empty id and a nonzero
                // ticket id; otherwise null is returned.
                if (!isSelf && !PhoneUtil.isEmpty(id) && (0 != ticketId))
                {
                    // see if we already have this user
                    boolean matched = false;
                    boolean merged = false;

                    // Example: a first invite from id x with ticket 42 finds no member, so the
                    // entry joins the member list (which also maps x), gets ticket 42 if missing,
                    // becomes shared, and the ticket is returned; a repeat invite finds x already
                    // holding 42 and returns null.
                    Participant lookup = (Participant)getMember(id);

                    if (null == lookup)
                    {
                        removeMember(entry);

                        // add the ticket only if the entry doesn't have it yet
                        matched = (null == entry.getTicket(ticketId));
                    }
                    else
                    {
                        // see if we already have this ticket (if this is a new invite, we'll add a ticket to the lookup member)
                        matched = (null == lookup.getTicket(ticketId));

                        if (matched)
                        {
                            // swap the lookup in as the user
                            entry = lookup;

                            // flag if the member already has a current ticket
                            merged = (null != entry.getCurrentTicket());
                        }
                        else
                        {
                            // totally duplicate invite, abort
                            return null;
                        }
                    }

                    // if not already present, add the ticket to the relevant member
                    if (matched || merged)
                    {
                        entry.addTicket(ticket);
                    }

                    // merged can be true only for an existing member that lacked this ticket but
                    // already had a current one; such a member gets the ticket but is not passed
                    // to addPending.
                    if (!merged)
                    {
                        addPending(entry);
                    }

                    // The ticket event fires for both new and merged invites.
                    ticket.onEvent(_context, 4, 4, ticket);
                }
                else
                {
                    // missing needed information
                    ticket = null;
                }
            }
        }

        return ticket;
    }

    @Override
    public void setMuted(String query, boolean store)
    {
        // set user name and remember it
        _selfUser.setTitle(query);

        // add the user
        cacheUser(_selfUser);

        // Mapping the name lets getMember(query) find the self member; acceptMember then sets the
        // settings' allowed flag, since this is self, and queues a user request.
        _usersByName.put(query, _selfUser);

        acceptMember(_selfUser);

        // save off state
        if (store)
        {
            // loadSession passes false, so naming self from settings never writes storage.
            saveUsers();
        }
    }

    @Override
    public Participant addMember(Participant user)
    {
        String id = user.getId();

        // Members are merged by id: a new id is cached and returned, a known id copies the
        // incoming data into the existing object and returns that, and an empty id returns null;
        // callers must keep the returned object. Only the id cache changes.
        if (!PhoneUtil.isEmpty(id))
        {
            Participant existing = (Participant)_usersById.get(id);

            if (null == existing)
            {
                cacheUser(user);
            }
            else
            {
                existing.copyMember(user, _context);
                user = existing;
            }
        }
        else
        {
            user = null;
        }

        return user;
    }

    @Override
    public Participant findMember(String id, boolean track)
    {
        // An unknown id creates a placeholder titled with it and caches it; with track it also
        // queues a user request. Hashtable rejects a null id here.
        Participant user = (Participant)_usersById.get(id);

        if (null == user)
        {
            user = new ParticipantImpl();
            user.setTitle(id);

            cacheUser(user);

            if (track)
            {
                acceptMember(user);
            }
        }

        return user;
    }

    /**
     * Adds the user to the member list and to the lookup by id, links it to the session, fires
     * event 1 with detail 8192 and updates its order; nothing stops the same user being added
     * twice.
     */
    @Override
    public void removeMember(Participant user)
    {
        // add to active users
        _activeUsers.addElement(user);

        // add to by name lookup if possible
        String id = user.getId();

        if (!PhoneUtil.isEmpty(id))
        {
            _usersByName.put(id, user);
        }

        // link in context
        user.setSession(_context);

        // launch add event
        _context.onEvent(_context, 1, 8192, user);

        user.updateOrder();
    }

    @Override
    public void addPending(Participant user)
    {
        // Appends to the shared list, starts sharing, fires event 65538 with detail 32 and saves;
        // during restore the save is suppressed by _loading.
        _sharedUsers.addElement(user);

        user.startSharing();

        _context.onEvent(_context, 65538, 32, user);

        // save off state
        saveUsers();
    }

    @Override
    public void removePending(Participant user)
    {
        // remove any private tickets on the user
        GArray<Ticket> entries = user.getTickets();
        int length = entries.length();
        VectorArray<PrivateTicket> allticks = new VectorArray<PrivateTicket>(length);

        int ii;

        // Private tickets are gathered first and removed in a second pass, so removals do not
        // shift the ticket array under the first loop.
        for (ii=0; ii<length; ++ii)
        {
            PrivateTicket entry = (PrivateTicket)entries.at(ii);

            if (entry.isPrivate())
            {
                allticks.addElement(entry);
            }
        }

        length = allticks.length();

        for (ii=0; ii<length; ++ii)
        {
            user.removeTicket(allticks.at(ii));
        }

        // remove from pending users
        _sharedUsers.removeElement(user);

        // make sure it's not being tracked
        _orderedUsers.decrement(user);

        // After leaving the shared list and dropping one reference count, the member stops
        // sharing, event 65538 with detail 64 fires and storage is rewritten.
        user.stopSharing();

        _context.onEvent(_context, 65538, 64, user);

        // save off state
        saveUsers();
    }

    @Override
    public void acceptMember(Participant invite)
    {
        if (invite.isMe())
        {
            _context.getSettings().setAllowed(true);
        }

        // The user request is queued on the session's server queue rather than run here.
        UserRequest request = new UserRequest(_context, invite);

        ServerRequestQueue tasker = _context.getServerPost();
        tasker.runTask(request, true);
    }

    @Override
    public void rejectMember(Participant invite)
    {
        // The name update request marks the member as tracking and saves the member store when it
        // succeeds with the name unchanged.
        UpdateNameRequest request = new UpdateNameRequest(_context, invite);

        ServerRequestQueue tasker = _context.getServerPost();
        tasker.runTask(request, true);
    }

    /**
     * Reverses removeMember: detaches the session, drops the user from the member list and id
     * lookup, and fires event 1 with detail 16384; the id cache and shared list are left as they
     * are.
     */
    @Override
    public void updateMember(Participant user)
    {
        // detach from our context
        user.setSession(null);

        // remove from active users
        _activeUsers.removeElement(user);

        // remove from name lookup if possible
        String id = user.getId();

        if (!PhoneUtil.isEmpty(id))
        {
            _usersByName.remove(id);
        }

        // launch remove event
        _context.onEvent(_context, 1, 16384, user);
    }

    @Override
    public void storeMessage(String name, long ticketId, String message, ValueMap properties)
    {
        // create post message request
        ServerRequestQueue tasker = _context.getServerPost();
        // The server queue builds the message map from the session time, ticket id, text and
        // properties; it is posted to users/<name>/post_message.
        ValueMap messageValues = tasker.createTicket(_context.getTime(), ticketId, message, properties);
        PostMessageRequest req = new PostMessageRequest(_context, name, messageValues);

        tasker.runTask(req, true);
    }

    @Override
    public void refresh()
    {
        // Repeated refreshes collapse into one event until getMembers clears the flag; without a
        // session the flag is still set, so the next read sorts.
        if (!_sortPending)
        {
            _sortPending = true;

            if (_context != null)
            {
                // launch event indicating we need to do some work
                _context.onEvent(_context, 1, 65536, null);
            }
        }
    }

    //
    // PRIVATE METHODS
    //

    private void sortIfPending()
    {
        if (_sortPending)
        {
            // The flag clears even when sorting is off, so enabling sorting later relies on
            // setFiltered calling refresh.
            _sortPending = false;

            if (_sortEnabled)
            {
                // sort with the current algorithm
                _activeUsers.sort(_comparator);
            }
        }
    }

    /**
     * _loading blocks saveUsers while restoring, so the addPending calls in restoreUsers do not
     * rewrite storage once per restored member.
     */
    private void load(String query)
    {
        // disable save during load
        _loading = true;

        // restore user state
        restoreUsers(query);

        // re-enable save for future changes
        _loading = false;
    }

    private void restoreUsers(String query)
    {
        ValueMap values = _storage.load();

        // Null means nothing is stored yet, and nothing is restored.
        if (null != values)
        {
            ValueMap selfValues = values.getMapByKey(PhoneUtil.literal("self"));

            if (null != selfValues)
            {
                // load our own entry
                Participant user = new ParticipantImpl();
                user.onError(selfValues);

                // if this isn't the user, ditch everything we know
                if (!PhoneUtil.isEqual(query, user.getId()))
                {
                    // When the stored self id differs from the saved name, storage is deleted and
                    // nothing, not even the other members, is restored.
                    _storage.remove();
                    return;
                }

                // set our user information
                _selfUser.copyMember(user, _context);
            }

            // Other members are restored only while persistence is on.
            if (_persistUsers)
            {
                long now = _context.getTime();

                // restore our pending or accepted users
                ValueMap userInfo = values.getMapByKey(PhoneUtil.literal("users"));

                if (null != userInfo)
                {
                    ValueMap userValues;
                    Participant user;
                    GArray<Ticket> entries;
                    int ii;
                    int jj;
                    int tickCount;
                    Ticket entry;

                    int count = userInfo.size();

                    for (ii=0; ii<count; ++ii)
                    {
                        userValues = userInfo.getMapAt(ii);
                        user = new ParticipantImpl();
                        user.onError(userValues);

                        // prune out any ancient tickets
                        entries = user.getTickets();
                        tickCount = entries.length();

                        for (jj=0; jj<tickCount; ++jj)
                        {
                            entry = entries.at(jj);

                            // 172800000 ms is 48 hours: with now 200000000 and expiry 20000000 the
                            // gap is 180000000, so the ticket is pruned.
                            if ((now - entry.getExpireTime()) > 172800000L)
                            {
                                user.removeTicket((PrivateTicket)entry);
                                // Removal shifts the next ticket into slot jj, so jj and the bound
                                // step back to examine it.
                                jj--;
                                tickCount--;
                            }
                        }

                        // remove empty users
                        if (0 == entries.length())
                        {
                            // A member whose tickets were all pruned is skipped entirely, so it is
                            // neither cached nor shared.
                            continue;
                        }

                        // Each kept member is cached by id, added to the member list, then made
                        // shared.
                        cacheUser(user);

                        removeMember(user);

                        // pending add
                        addPending(user);
                    }
                }
            }
        }
    }

    private void saveUsers()
    {
        // save only when the self user has an id and no load is in progress
        if ((_selfUser.getId() != null) && !_loading)
        {
            int ii;
            int count;

            ValueMap topLevel = new JsonValue(2);
            JsonValue user;

            // write our user
            user = new JsonValue(2);
            _selfUser.onResult(user, 0);
            topLevel.putMap(PhoneUtil.literal("self"), user);

            // now process the other users (if enabled)
            if (_persistUsers)
            {
                // write out each user
                count = _sharedUsers.size();
                ValueMap userArray = new JsonValue(1);

                // Starts at 1 because shared member 0 is self, already written under "self"; with
                // persistence off the "users" key is omitted entirely.
                for (ii=1; ii<count; ++ii)
                {
                    Participant entry = (Participant)_sharedUsers.elementAt(ii);
                    user = new JsonValue(2);
                    entry.onResult(user, 1);
                    userArray.appendMap(user);
                }

                topLevel.putMap(PhoneUtil.literal("users"), userArray);
            }

            // save off the state
            _storage.save(topLevel);
        }
    }

    /**
     * Registers the user in the id cache, whose Hashtable rejects a null id; with a session
     * loaded, the user's image is first hooked to the session cache.
     */
    private void cacheUser(Participant user)
    {
        // hook the destination up to the cache when a context is present
        if (null != _context)
        {
            Destination dest = (Destination)user.getImage();
            dest.setListener(_context.getCache());
        }

        // add user
        _usersById.put(user.getId(), user);
    }

    @Override
    public void clear()
    {
        // remove all actively monitored users
        while (_activeUsers.size() > 0)
        {
            // Each updateMember call removes element 0, so the loop ends once the member list is
            // empty; it needs _context for the remove events.
            updateMember((Participant)_activeUsers.elementAt(0));
        }

        // remove all pending users
        _sharedUsers.removeAllElements();

        // remove all ordering information
        _orderedUsers.clear();

        // remove the user
        _selfUser = null;
    }

    private TicketList _ticketList;
    private TicketCacheListener _cache;
    private Session _context;

    private Hashtable<String, GCommon> _usersById;
    private VectorArray<Member> _activeUsers;
    /**
     * Keyed by member id when added through removeMember, plus the self member's name from
     * setMuted.
     */
    private Hashtable<String, GCommon> _usersByName;
    /**
     * Shared members; index 0 is the self member added by loadSession.
     */
    private VectorArray<Member> _sharedUsers;
    /**
     * Per-member reference counts: indexOf adds one, lastIndexOf and removePending take one away,
     * setEnabled(true) clears them all.
     */
    private RefCounter<Member> _orderedUsers;
    private boolean _sortEnabled;
    private Comparator<Member> _comparator;
    private boolean _sortPending;
    private boolean _persistUsers;
    private PersistentStore _storage;
    /**
     * True only while restoreUsers runs.
     */
    private boolean _loading;

    private Participant _selfUser;
}
