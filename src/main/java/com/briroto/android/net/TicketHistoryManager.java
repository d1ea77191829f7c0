package com.briroto.android.net;

import com.briroto.android.api.GPlace;
import com.briroto.android.core.GArray;
import com.briroto.android.core.ValueMap;
import com.briroto.android.hal.PhoneUtil;
import com.briroto.android.hal.PlatformFactory;
import com.briroto.android.hal.Preferences;
import com.briroto.android.hal.VectorArray;

import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;

///
/// Manages Briroto tickets, their history
///
class TicketHistoryManager implements TicketStore
{
    ///
    /// Private Constants
    ///

    private static final String     KEY_HISTORY_HEADER = "history_v2";

    ///
    /// Private Members
    ///

    private PersistentStore         historyStorage;

    private Session                 context;
    private Preferences             preferences;
    private SettingsStore           historyStore;
    
    /**
     * Tickets in display order; sorted lazily and only after the first sync.
     */
    private VectorArray<com.briroto.android.api.Ticket> tickets;
    private boolean                 synced;
    private Comparator<com.briroto.android.api.Ticket> ticketComparator;
    private TimeSource              clock;
    /**
     * Id lookup; tickets without an id are kept in the list but not in this index.
     */
    private Hashtable<String,com.briroto.android.api.Ticket> ticketsById;
    /**
     * Tickets loaded from saved history, kept only until the first sync.
     */
    private VectorArray<com.briroto.android.api.Ticket> historyTickets;
    /**
     * Latest expiry among history tickets; lets isActive report activity before the first sync.
     */
    private long                    maxExpireTime;
    private long                    lastViewTime;
    private long                    viewTimeExpiry;
    private long                    viewTimeDeadline;
    private long                    latestExpireTime;
    private TicketLocationTracker   locationTracker;

    /**
     * Set by notifyTicketsChanged and cleared by sortIfDirty; never true before the first sync.
     */
    private boolean                 dirty;

    ///
    /// Public Methods
    ///

    /**
     * Constructs a new TicketHistoryManager.
     */
    public TicketHistoryManager()
    {
        synced = false;
        tickets = new VectorArray<com.briroto.android.api.Ticket>();
        ticketsById = new Hashtable<String,com.briroto.android.api.Ticket>();
        historyTickets = new VectorArray<com.briroto.android.api.Ticket>();
        maxExpireTime = 0;

        lastViewTime = 0;
        viewTimeExpiry = 0;
        viewTimeDeadline = 0;
        latestExpireTime = 0;
        ticketComparator = new ActiveFirstComparator();
        dirty = false;

        historyStorage = new PersistentStore();
    }

    ///
    /// Overridden GHistoryStore Methods
    ///

    @Override
    public boolean isSynced()
    {
        return synced;
    }

    @Override
    public GArray<com.briroto.android.api.Ticket> getTickets()
    {
        sortIfDirty();
        return tickets;
    }

    // Determine if any active tickets are known
    @Override
    public boolean hasPendingTickets()
    {
        sortIfDirty();
        long time = clock.getTime();

        // Only the first ticket is checked, which assumes the sort puts active sharing tickets
        // first.
        if (tickets.size() > 0)
        {
            com.briroto.android.api.Ticket ticket = tickets.elementAt(0);
            if (ticket.getExpireTime() > time && ticket.isActive())
            {
                return true;
            }
        }
        // Falls back to saved history expiry; this is zero after the first sync.
        return (maxExpireTime > time);
    }

    @Override
    public void refresh()
    {
        if (null != context)
        {
            // The server is only polled when no ticket is active.
            if (!hasPendingTickets())
            {
                // Ensure we grabbed tickets recently
                refreshIfStale();
            }
        }
    }

    // Retrieves the last approximate known view time for this user
    @Override
    public long getLastViewTime()
    {
        return lastViewTime;
    }

    // Returns true if we're within the viewing period
    @Override
    public boolean isLoaded()
    {
        // A zero expiry, the initial value, means viewing is always false.
        return clock.getTime() < viewTimeExpiry;
    }

    @Override
    public com.briroto.android.api.Ticket findTicket(String id)
    {
        return PhoneUtil.isEmpty(id) ? null : getTicketById(id);
    }

    @Override
    public com.briroto.android.api.Ticket findTicketByInviteCode(String code)
    {
        if (!PhoneUtil.isEmpty(code))
        {
            for (int ii = 0, length = tickets.size(); ii < length; ++ii)
            {
                com.briroto.android.api.Ticket ticket = tickets.elementAt(ii);
                if (null != ticket.findInvite(code))
                {
                    return ticket;
                }
            }
        }
        return null;
    }

    ///
    /// Instance Methods
    ///

    @Override
    public void setSession(Session context)
    {
        this.context = context;
        this.historyStore = this.context.getSettings();
        this.clock = this.context.getClock();

        // Storage is started before loadHistory reads from it.
        historyStorage.start(context, null, PhoneUtil.literal(KEY_HISTORY_HEADER));
        loadHistory();
        preferences = PlatformFactory.createPreferences(this.context.getPlatform().getContext(), this.context.getPrefix());

        // Fetching before registerListeners is fine here because addTicketToList only runs later,
        // once the fetch completes.
        fetchTickets(true);
        registerListeners();
    }

    // Processes loss of the account
    @Override
    public void stop()
    {
        // History is saved while the tickets are still in the list, before they are removed below.
        save();

        // Ensure any tracking objects for each ticket are cleaned up
        while (tickets.size() > 0)
        {
            // Always takes element 0, because removeTicketFromList shrinks the list on each pass.
            PrivateTicket ticket = (PrivateTicket)tickets.elementAt(0);
            removeTicketFromList(ticket);
        }
        
        unregisterListeners();
        // Resets to -1 and then stores 0, so a zero is persisted.
        resetLatestExpireTime();
        historyStorage.stop();
        preferences = null;
        historyStore = null;
        context = null;
    }

    // Called to propagate active flag to all the tickets we track
    @Override
    public void setActive(boolean flag)
    {
        if (!flag)
        {
            // Only deactivation saves the history.
            save();
        }

        Enumeration<com.briroto.android.api.Ticket> e = tickets.elements();
        while (e.hasMoreElements())
        {
            PrivateTicket ticket = (PrivateTicket)e.nextElement();
            ticket.setActive(flag);
        }
    }

    // Brings the state of each ticket up to date with the given time
    @Override
    public void updateStates(long nowTime)
    {
        // Ensure we're sorted
        sortIfDirty();

        // Iterate the sorted ticket list, stopping at the first ticket in state 64
        for (int ii = 0, size = tickets.size(); ii < size; ++ii)
        {
            PrivateTicket ticket = (PrivateTicket)tickets.elementAt(ii);
            // Sorted order places state-64 tickets after the ones still needing work, so the loop
            // can stop at the first one.
            if (64 == ticket.getState())
            {
                break;
            }

            // Process expire time
            ticket.isExpiredAt(nowTime);

            // Verify transition
            if (ticket.getExpireTime() < nowTime && (16 == ticket.getState()))
            {
                Logger.log(4, "[HistoryManager.updateState] Invalid ticket state");
            }
        }
    }

    @Override
    public void updateViewTime(long nowTime, boolean activity)
    {
        // Only move the view time forward
        if (nowTime > lastViewTime)
        {
            setViewTime(nowTime, activity);
        }
    }

    @Override
    public boolean isViewDeadlinePending()
    {
        return clock.getTime() < viewTimeDeadline;
    }

    private void setViewTime(long nowTime, boolean updateViewTime)
    {
        // Apply deadline
        viewTimeDeadline = historyStore.getRequestTimeout() + nowTime;

        // Check if this was explicit activity
        if (updateViewTime)
        {
            lastViewTime = nowTime;
            viewTimeExpiry = viewTimeDeadline;
        }
    }

    @Override
    public void updateLatestExpireTime(long time)
    {
        // Only larger times are stored, so the saved value never decreases except through reset.
        if (time > latestExpireTime)
        {
            latestExpireTime = time;
            String key = PhoneUtil.literal("latest_expire_time_v2");
            preferences.putLong(key, latestExpireTime);
        }
    }

    @Override
    public void resetLatestExpireTime()
    {
        // Setting -1 makes the following update with 0 pass the greater-than check.
        latestExpireTime = -1L;
        updateLatestExpireTime(0);
    }

    // Queries the server for a list of tickets we
    // can access associated with our account
    @Override
    public void fetchTickets(boolean forceFetch)
    {
        context.getServerPost().setBatchSize(2);
        boolean syncHistory = context.isHistoryRestored();

        FetchTicketsRequest request = new FetchTicketsRequest(context, syncHistory, forceFetch);
        context.getServerPost().runTask(request, true);
    }

    // Syncs a list of tickets with the set we currently know about
    @Override
    public void syncTickets(VectorArray<PrivateTicket> receivedTickets, long nowTime)
    {
        // After the first sync, the server list is treated as complete: unknown ids are added and
        // missing ones removed.
        if (synced)
        {
            // First build up table of all current tickets
            // All tickets we now DON'T receive will be nuked
            Hashtable<String,PrivateTicket> cleanupTable = new Hashtable<String,PrivateTicket>();
            Enumeration<String> t = ticketsById.keys();
            while (t.hasMoreElements())
            {
                String ticketId = t.nextElement();
                cleanupTable.put(ticketId, (PrivateTicket)ticketsById.get(ticketId));
            }

            String ticketId;
            PrivateTicket receivedTicket, ticket;

            // Next inspect all received tickets to make sure we have them all
            // and merge in updated fields
            for (int ii = 0, size = receivedTickets.size(); ii < size; ++ii)
            {
                receivedTicket = receivedTickets.elementAt(ii);
                ticketId = receivedTicket.getId();
                ticket = (PrivateTicket)getTicketById(ticketId);
                if (null == ticket)
                {
                    // Ticket is new -- add it to list and fetch server state for it
                    addTicketToList(receivedTicket);
                    // Only new tickets are fetched; known tickets get their fields merged instead.
                    fetchTicket(receivedTicket, false);
                }
                else
                {
                    // Copy various meaningful fields onto device ticket
                    ticket.copyFrom(receivedTicket, context, false, false);
                }

                // Account for so we don't nuke ticket
                cleanupTable.remove(ticketId);
            }

            // Finally, based on tickets we received, nuke any remaining tickets we track
            Enumeration<String> e = cleanupTable.keys();
            while (e.hasMoreElements())
            {
                String key = e.nextElement();
                // Each removal fires a removal event and drops the ticket from the index.
                removeTicketFromList(cleanupTable.get(key));
            }

            context.isReady();
        }
        else
        {
            // First sync: every received ticket is added, and there is no cleanup pass.
            Enumeration<PrivateTicket> e = receivedTickets.elements();
            while (e.hasMoreElements())
            {
                PrivateTicket ticket = e.nextElement();
                // Add a ticket to our list of current ones
                addTicketToList(ticket);

                // Active tickets are activated right away
                if (ticket.isActive())
                {
                    ticket.setActive(true);
                }
            }

            // Carry invite states over from the history copies of active tickets
            for (int ii = 0, length = tickets.size(); ii < length; ++ii)
            {
                PrivateTicket ticket = (PrivateTicket)tickets.elementAt(ii);
                if (ticket.isActive())
                {
                    PrivateTicket historyTicket = findHistoryTicket(ticket.getId());
                    if (null != historyTicket)
                    {
                        for (int jj = 0, invLength = ticket.getInvites().length(); jj < invLength; ++jj)
                        {
                            InviteRecord message = (InviteRecord)ticket.getInvites().at(jj);
                            com.briroto.android.api.Invite histInvite = historyTicket.findInvite(message.getToken());
                            // Only invites in state 2 take their state from the history copy.
                            if ((null != histInvite) && (2 == message.getState()))
                            {
                                int state = histInvite.getState();
                                if ((3 == state) || (2 == state) || (5 == state))
                                {
                                    // States 3, 2 and 5 from history become 8; any other state is
                                    // copied as is.
                                    state = 8;
                                }

                                message.setState(state);
                                context.getServerPost().removeContact(message);
                            }
                        }
                    }
                }
            }

            // History is no longer needed once we're synced
            historyTickets.removeAllElements();
            maxExpireTime = 0;
            historyStorage.remove();
            synced = true;

        }

        // Reset the view time
        setViewTime(nowTime, true);

        // Lastly, reflect the fact the list might have changed
        updateOrder();
        sortIfDirty();
    }

    // Adds a ticket to our list
    @Override
    public boolean addTicket(com.briroto.android.api.Ticket nt)
    {
        // Skip missing tickets, tickets that already have an id and tickets already added
        boolean added = true;
        // Only tickets without an id are added; a ticket with an id comes from the server, not
        // from this path.
        if (null == nt || !PhoneUtil.isEmpty(nt.getId()) || tickets.contains(nt))
        {
            added = false;
        }
        else
        {
            // Invites get the session key only when one exists.
            String sessionKey = context.getAuthToken();
            if (!PhoneUtil.isEmpty(sessionKey))
            {
                GArray<com.briroto.android.api.Invite> invites = nt.getInvites();
                for (int i = 0, length = invites.length(); i < length; ++i)
                {
                    invites.at(i).setNote(sessionKey);
                }
            }

            PrivateTicket ticket = (PrivateTicket)nt;

            // Set ticket start time
            long nowTime = clock.getTime();
            ticket.setStartTime(nowTime);

            // Apply the expire time from the duration
            int duration = ticket.getDuration();
            // Expire time is start plus duration, e.g. start 1000 and duration 600 give 1600.
            ticket.setActiveFlag(nowTime + duration, true);
            ticket.hasFlag(2);

            // Submit to our list with change events
            addTicketToList(ticket);

            // Call refresh to fire off a tickets changed notification
            updateOrder();
            sortIfDirty();

            // A new ticket turns the geofence manager on.
            ShareListener geofenceManager = context.getSessionSettings();
            geofenceManager.setEnabled(true);

            // Queue message to OBAPI
            context.getServerPost().runTask(new CreateTicketRequest(context, ticket), true);
        }
        return added;
    }

    // Called to change the duration of a ticket
    @Override
    public void setTicketDuration(PrivateTicket ticket, int duration)
    {
        // The ticket is only modified when the duration changes, but the change notice and event
        // always fire.
        if (ticket.getDuration() != duration)
        {
            ticket.addPlace(duration, (String)null, (GPlace)null);
        }

        context.getServerPost().removeTicket(ticket);
        // Indexes the ticket again in case it has an id by now.
        addToIndex(ticket);

        // Fire event
        ticket.onEvent(context, 4, 1, ticket);
    }

    // Adds the given ticket to the list
    @Override
    public void addTicketToList(PrivateTicket ticket)
    {
        tickets.addElement(ticket);
        // A ticket without an id yet is listed but not indexed until addToIndex runs again.
        addToIndex(ticket);

        // Set back reference to ourselves
        ticket.setOwner(context, PhoneUtil.toCommon(this));

        // Track ticket for location updates
        locationTracker.onTicketAdded(ticket);

        // Refresh our view of the ticket list
        updateOrder();

        // Fire event afterwards so we have a consistent ticket list
        context.onEvent(context, 1, 131072, ticket);
    }

    // Removes a ticket from the list
    @Override
    public void removeTicketFromList(PrivateTicket ticket)
    {
        // Stop tracking the ticket's location
        locationTracker.onTicketRemoved(ticket);

        // Clear reference back to history manager
        ticket.setOwner(null, null);

        // Remove from list
        tickets.removeElement(ticket);
        removeFromIndex(ticket);

        // Fire event afterwards so we have a consistent ticket list
        context.onEvent(context, 1, 262144, ticket);
    }

    @Override
    public void takeOwnership(PrivateTicket ticket)
    {
        // Submit API request to OBAPI
        TakeOwnershipRequest request = new TakeOwnershipRequest(context, ticket);
        context.getServerPost().runTask(request, true);
    }

    @Override
    public void updateTicket(PrivateTicket ticket)
    {
        // Submit API request to OBAPI
        TicketUpdateRequest request = new TicketUpdateRequest(context, ticket);
        context.getServerPost().runTask(request, true);
    }

    @Override
    public void expireTicket(PrivateTicket ticket)
    {
        ExpireTicketRequest request = new ExpireTicketRequest(context, ticket);
        context.getServerPost().runTask(request, true);
    }

    // Queries the server for additional information
    // about a ticket we already have
    @Override
    public void fetchTicket(PrivateTicket ticket, boolean fireEvents)
    {
        // Build our api request
        TicketFetchRequest request = new TicketFetchRequest(context, ticket, fireEvents);
        context.getServerPost().runTask(request, true);
    }

    // Refreshes with the server if we haven't recently
    @Override
    public void refreshIfStale()
    {
        long refreshTime = clock.getCommittedLatency();
        // A request is only sent when the last refresh is older than the deadline.
        if (refreshTime < clock.commitLatency(false))
        {
            context.getServerPost().runTask(new InvitesRequest(context), true);
        }
    }

    ///
    /// Helper Methods
    ///

    public void addToIndex(PrivateTicket ticket)
    {
        String ticketId = ticket.getId();
        if (null != ticketId)
        {
            ticketsById.put(ticketId, ticket);
        }
    }

    public void removeFromIndex(PrivateTicket ticket)
    {
        String ticketId = ticket.getId();
        if (null != ticketId)
        {
            ticketsById.remove(ticketId);
        }
    }

    public com.briroto.android.api.Ticket getTicketById(String id)
    {
        return ticketsById.get(id);
    }

    @Override
    public void updateOrder()
    {
        // Tickets are only sorted once we're synced
        dirty = synced;
        if (dirty && (null != context))
        {
            context.onEvent(context, 1, 1048576, null);
        }
    }

    private void sortIfDirty()
    {
        if (dirty)
        {
            // Cleared before sorting, so a sort that throws is not retried on every call.
            dirty = false;
            tickets.sort(ticketComparator);
        }
    }

    // Listens for ticket, place and settings events
    private void registerListeners()
    {
        // Register location tracker
        locationTracker = new TicketLocationTracker(this.context);
        // Listens to both geofence and settings events with the same tracker.
        this.context.getSessionSettings().addListener(locationTracker);
        this.context.getSettings().addListener(locationTracker);
    }

    // Stop listening for ticket, place and settings events
    private void unregisterListeners()
    {
        this.context.getSettings().removeListener(locationTracker);
        this.context.getSessionSettings().removeListener(locationTracker);
        locationTracker = null;
    }

    // Loads list of tickets we've left
    private void loadHistory()
    {
        ValueMap root = historyStorage.load();
        if (null != root)
        {
            // Cleared only when stored data exists; otherwise any earlier history stays.
            historyTickets.removeAllElements();

            // Unpack all the tickets from the JSON
            ValueMap ticketsMap = root.getMapByKey(PhoneUtil.literal("tickets"));
            if (null != ticketsMap)
            {
                for (int jj = 0, tksize = ticketsMap.size(); jj < tksize; ++jj)
                {
                    ValueMap ticketMap = ticketsMap.getMapAt(jj);
                    PrivateTicket ticket = new TicketImpl(false);
                    ticket.onError(ticketMap);
                    historyTickets.addElement(ticket);
                    long expireTime = ticket.getExpireTime();
                    if (expireTime > maxExpireTime)
                    {
                        maxExpireTime = expireTime;
                    }
                }
            }
        }
    }

    private void save()
    {
        // Save all active tickets
        ValueMap root = new JsonValue(2);
        int length = tickets.length();
        if (length > 0)
        {
            ValueMap ticketsArray = new JsonValue(1);
            for (int ii = 0; ii < length; ++ii)
            {
                PrivateTicket ticket = (PrivateTicket)tickets.elementAt(ii);

                // Only write active tickets
                if (ticket.isActive())
                {
                    JsonValue ticketData = new JsonValue(2);
                    ticket.onResult(ticketData, 0);
                    ticketsArray.appendMap(ticketData);
                }
            }
            root.putMap(PhoneUtil.literal("tickets"), ticketsArray);
        }

        // Save to storage
        historyStorage.save(root);
    }

    private PrivateTicket findHistoryTicket(String ticketId)
    {
        if (!PhoneUtil.isEmpty(ticketId))
        {
            for (int ii = 0, length = historyTickets.size(); ii < length; ++ii)
            {
                com.briroto.android.api.Ticket ticket = historyTickets.elementAt(ii);
                String testId = ticket.getId();
                if ((!PhoneUtil.isEmpty(testId)) && (ticketId.equals(testId)))
                {
                    return (PrivateTicket)ticket;
                }
            }                            
        }
        return null;
    }
}
