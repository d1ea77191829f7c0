/*
 * Queues outgoing share, ticket, invite and location updates and sends them to the server in
 * batches of at most 16 requests, behind a small authentication state machine. loadSession wires
 * in the Session. flush chooses between resuming with a stored token, logging in and creating an
 * account. Once the state is STATE_READY, reset gathers roster sync tasks and buffered location
 * points into m_pending, and startBatch hands a BatchEndpointRequest to the ticket tracker. The
 * batch callbacks restore state, recompute the poll interval and either post the next chunk or arm
 * the delayed PostTask. A non-null m_batch marks a batch in flight and blocks further posting.
 */
package com.briroto.android.net;

import com.briroto.android.hal.DeviceUtil;
import com.briroto.android.api.ActiveStatus;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.GroupSession;
import com.briroto.android.api.Invite;
import com.briroto.android.api.Member;
import com.briroto.android.api.MemberEntry;
import com.briroto.android.api.Stats;
import com.briroto.android.api.Ticket;
import com.briroto.android.core.GArray;
import com.briroto.android.core.LocationFix;
import com.briroto.android.core.ValueMap;
import com.briroto.android.hal.LinkedCollection;
import com.briroto.android.hal.PhoneUtil;
import com.briroto.android.hal.Clock;
import com.briroto.android.hal.VectorArray;

import java.util.Enumeration;

/**
 * Serves as login, batch and queue listener at once; the as* helpers hand out wrapped references
 * for each role.
 */
class ServerPost implements LoginListener, TicketListener, ServerRequestQueue
{
    public ServerPost()
    {
    }

    /**
     * Must run before any method that dereferences m_host. It also starts the post clock at the
     * current time, so the first "time since last post" is measured from the load.
     */
    @Override
    public void loadSession(Session host, ValueMap values)
    {
        m_host = host;
        m_api = m_host.getStatus();
        m_cache = m_host.getSettings();
        // The account and session ids are both parsed from the same server address string.
        m_sessionId = CommandParser.parseAccountId(m_host.getServerAddress());
        m_subId = CommandParser.parseSessionId(m_host.getServerAddress());
        m_agent = Diagnostics.buildQueryParams(m_host.getPlatform());
        m_pollTask = new PostTask(asListener());
        m_lastPostTime = Clock.getTime();

        //  Grab params from map.
        if (null != values) {
            m_login = values.getString(PhoneUtil.literal("un"));
            m_password = values.getString(PhoneUtil.literal("psw"));
            // The cached token is picked up only when a value map is supplied; with null values
            // m_storeId stays as it was and flush decides authentication from that.
            m_storeId = m_cache.getToken();
            // The credentials are written to the cache only when the map's key differs from the
            // session's API key.
            if (!PhoneUtil.isEqual(values.getString(PhoneUtil.literal("key")), m_host.getApiKey())) {
                m_cache.setCredentials(m_login, m_password);
            }
        }

        // The auth task reports back through the LoginListener wrapper, so its results arrive in
        // onAccount, onSuccess, onResult or onError.
        m_authTask = new PendingRequest();
        m_authTask.setListener(asTransport());
        m_authTask.setSession(m_host);
    }

    /**
     * The order matters: cancelTimer and abortBatch check or use m_host and the tasks, so they
     * must run before those fields are nulled.
     */
    @Override
    public void stop()
    {
        m_authTask.stop();
        m_authTask = null;
        cancelTimer();
        m_pollTask = null;
        abortBatch();
        m_postTask = null;
        m_host   = null;
        m_cache  = null;
        m_api    = null;
        m_storeId = null;
    }

    /**
     * On every platform except id 2, a poll task exists only while the session is active; going
     * inactive cancels and drops it, so scheduleTimer does nothing until it is reactivated.
     */
    @Override
    public void setActive(boolean isActive)
    {
        //  Unless the app state is 2, keep the poll task only while active.
        if (DeviceUtil.getPlatformId() != 2) {
            if (isActive) {
                m_pollTask = new PostTask(asListener());
            }
            else {
                cancelTimer();
                m_pollTask = null;
            }
        }

        //  If we are active and not syncing, update the store Id.
        if (isActive && !isDirty() && (STATE_READY == m_state)) {
            // The token is re-read only when idle and ready. If it has disappeared from the cache,
            // the state drops to NONE and flush starts authentication again.
            m_storeId = m_cache.getToken();
            if (null == m_storeId) {
                m_state = STATE_NONE;
                flush();
            }
        }
    }

    /**
     * Returns at once after loadSession has set m_host, so it only takes effect before loading.
     * Enabling installs a plain HttpJob as m_batch, which makes isDirty true until restoreBatch
     * clears it.
     */
    @Override
    public void setEnabled(boolean isEnabled)
    {
        //  Ignore if already initialized.
        if (null != m_host) {
            return;
        }

        if (isEnabled) {
            m_state = STATE_READY;
            m_batch = new HttpJob();
        }
        else {
            //  Disable by setting state to none.
            m_state = STATE_NONE;
            m_batch = null;
        }
    }

    /**
     * Buffers one fix. When the session is not active on platform 1, it can also post right away:
     * this happens once more than m_interval has passed since the last post and no chunked batch
     * is pending.
     */
    @Override
    public void addTicketEntry(long time, LocationFix location)
    {
        //  Add the current location to the queue.
        m_locations.addLocation(location);

        //  Trim location history to last 2 days.
        int length = m_locations.length();
        // The window is 172800000 ms, which is 48 hours. The lost count is the size before minus
        // the size after, so trimming 1000 points down to 940 logs 60.
        if (m_locations.checkWindow(time, false, 172800000L)) {
            int lostCount = length - m_locations.length();
            Logger.log(4, PhoneUtil.literal("[ServerPost.addLocation] Locations were lost: ") + PhoneUtil.toString(lostCount));
        }

        //  Schedule immediate post if needed.
        if (!this.m_host.isActive()) {
            Logger.log(3, PhoneUtil.literal("[ServerPost.addLocation] last posted:") + PhoneUtil.toString(time - m_lastPostTime));
            // For example, with m_interval at 30000 and the last post 45000 ms ago, the ticket
            // tracker is toggled on and off and reset posts at once.
            if ((DeviceUtil.getPlatformId() == 1) && ((time - m_lastPostTime) > m_interval) && !m_inBatch) {
                this.m_host.getTicketTracker().setActive(true);
                this.m_host.getTicketTracker().setActive(false);
                reset();
            }
        }
    }

    @Override
    public String getAccountId()
    {
        return m_sessionId;
    }

    @Override
    public String getSessionId()
    {
        return m_subId;
    }

    @Override
    public String getAccountName()
    {
        return m_agent;
    }

    /**
     * Stores the base poll interval, which updateInterval uses as the upper bound for m_interval.
     */
    @Override
    public void setRetryCount(int interval)
    {
        m_baseInterval = interval;
    }

    @Override
    public int getFailedCount()
    {
        return m_interval;
    }

    /**
     * Nothing is queued when the message is empty and there is no destination; schedulePost still
     * needs the READY state to start a post.
     */
    @Override
    public void updateShareName(Ticket ticket, String message, GPlace destination)
    {
        //  Create event update.
        ValueMap eventVals = new JsonValue(1);
        long startTime     = m_host.getClock().getTime();
        if (!PhoneUtil.isEmpty(message)) {
            eventVals.appendMap(buildMessage(startTime, message));
        }
        if (null != destination) {
            eventVals.appendMap(buildDestination(startTime, destination));
        }

        //  Make sure have something to append.
        int count = eventVals.size();
        if (count > 0) {
            //  Queue it.
            m_pending.addElement(new AppendDataRequest(m_host, ticket.getId(), eventVals));
            schedulePost();
        }
    }

    /**
     * When updateRoute is set, the ETA and route are cleared with empty values and a post is
     * scheduled. Otherwise the request only waits in m_pending for the next reset or batch.
     */
    @Override
    public void updateShare(Ticket ticket, long eta, long eta_ts, Stats route, boolean updateRoute)
    {
        //  Create event update.
        long startTime = m_host.getClock().getTime();
        ValueMap eventVals = new JsonValue(1);

        //  If asked, clear ETA and route.
        if (updateRoute) {
            eventVals.appendMap(createTicket(startTime, 0, PhoneUtil.literal("eta"), new JsonValue()));
            eventVals.appendMap(createTicket(startTime, 0, PhoneUtil.literal("route"), new JsonValue()));
        }
        else {
            //  ETA update.
            if (0 != eta_ts) {
                eventVals.appendMap(buildEta(startTime, eta, eta_ts));
            }

            //  Save route.
            if (null != route) {
                eventVals.appendMap(buildRoute(startTime, route));
            }
        }

        //  Queue it.
        m_pending.addElement(new AppendDataRequest(m_host, ticket.getId(), eventVals));

        //  Only schedule when clearing.
        if (updateRoute) {
            schedulePost();
        }
    }

    /**
     * Each true flag clears that field on the server by sending an empty value; schedulePost
     * starts nothing if nothing is pending.
     */
    @Override
    public void updateShareFlags(Ticket ticket, boolean message, boolean destination)
    {
        //  Create event update.
        ValueMap eventVals = new JsonValue(1);
        long startTime     = m_host.getClock().getTime();
        if (message) {
            eventVals.appendMap(createTicket(startTime, 0, PhoneUtil.literal("message"), new JsonValue()));
        }
        if (destination) {
            eventVals.appendMap(createTicket(startTime, 0, PhoneUtil.literal("destination"), new JsonValue()));
        }

        //  Make sure have something to append.
        int count = eventVals.size();
        if (count > 0) {
            //  Queue it.
            m_pending.addElement(new AppendDataRequest(m_host, ticket.getId(), eventVals));
        }

        //  Schedule post.
        schedulePost();
    }

    /**
     * Appends one constraint entry built by createTicket and schedules it at once.
     */
    @Override
    public void updateTicket(PrivateTicket ticket, long expireTime, String shareId, ValueMap constraints)
    {
        long startTime = m_host.getClock().getTime();

        //  Create event update.
        ValueMap appendVals = new JsonValue(1);
        appendVals.appendMap(createTicket(startTime, expireTime, shareId, constraints));
        m_pending.addElement(new AppendDataRequest(m_host, ticket.getId(), appendVals));
        schedulePost();
    }

    @Override
    public void removeShare(Ticket ticket)
    {
        m_pending.addElement(new DeleteTicketRequest(m_host, ticket));
        schedulePost();
    }

    @Override
    public void removeContact(Invite invite)
    {
        m_pending.addElement(new InviteUpdateRequest(m_host, invite));
        schedulePost();
    }

    /**
     * Acts only in STATE_NONE, trying a stored token first, then saved credentials, and creating
     * an account last.
     */
    @Override
    public void flush()
    {
        //  If we are in the none state, then we need to start
        //  some sort of authentication here.
        if (STATE_NONE == m_state) {
            //  Check for an existing store id.
            if (null != m_storeId) {
                resumeSession();
            }
            //  See if we have a previously login name and password.
            else if ((m_login != null) && (m_password != null)) {
                login();
            }
            //  Else create a new account.
            else {
                createAccount();
            }
        }
    }

    //  Authentication request chain.
    private void createAccount()
    {
        // If the auth task reports nothing pending for the API key, onResult(true, 4) is called,
        // which goes to onError(4): the state becomes ERROR and the host stops.
        m_state = STATE_PENDING;
        if (!m_authTask.isPending(m_host.getApiKey())) {
            onResult(true, 4);
        }
    }
    private void login()
    {
        m_state = STATE_PENDING;
        // If the auth task cannot start, onError(32) ends the session.
        if (!m_authTask.start(m_host.getApiKey(), m_login, m_password)) {
            onError(32);
        }
    }
    /**
     * The state is set to READY before reset is called, because reset only posts in STATE_READY.
     */
    private void resumeSession()
    {
        //  Notify caller that we are online.
        m_state = STATE_READY;

        //  Make sure the current session host is still active.
        final MessageStore messageStore = m_host.getMembers();
        final Participant sessionHost = (Participant)messageStore.getSelf();
        if (!sessionHost.isActive()) {
            messageStore.rejectMember(sessionHost);
        }

        //  Disable auto refresh.
        final AccountListener account = m_host.getStatus();
        account.setAutoRefresh(false);

        //  Ready to gather user history and start live updates.
        reset();
        // Called after reset, so the event fires once the first roster and location requests have
        // been queued.
        m_host.onEvent(m_host, 1, 8, null);
    }

    /**
     * Returns the login state constant, between 1 and 4.
     */
    @Override
    public int getPendingCount()
    {
        return m_state;
    }

    @Override
    public String getStoreName()
    {
        return m_storeId;
    }

    /**
     * The new credentials are kept in memory, and the cache is written only later by onSuccess;
     * login is started last, after the host has been notified.
     */
    @Override
    public void onAccount(String mail, String password)
    {
        //  Remember login data.
        m_login    = mail;
        m_password = password;

        //  Mark the login as muted.
        final MessageStore messageStore = m_host.getMembers();
        messageStore.setMuted(m_login, true);

        //  Notify caller we are getting new credentials.
        m_host.onEvent(m_host, 1, 2, null);

        //  Now attempt to login with the session server.
        login();
    }
    @Override
    public void onCredentials(String mail, String password, String phone) {}
    /**
     * Credentials are cached only when no current account exists, while the token and its expiry
     * are always stored before the session resumes.
     */
    @Override
    public void onSuccess(String storeId, long expires)
    {
        //  Save local cache.
        if (null == m_cache.getCurrentAccount())
        {
            m_cache.setCredentials(m_login, m_password);
        }
        m_cache.setToken(storeId, expires);
        m_storeId = storeId;

        //  Continue.
        resumeSession();
    }
    /**
     * Every result code, including a success, goes to onError, which ends the session.
     */
    @Override
    public void onResult(boolean success, int code) {
        onError(code);
    }
    @Override
    public void onError(int code)
    {
        // ERROR is set first, so no later flush or reset acts; the host is then stopped after the
        // event is sent.
        m_state = STATE_ERROR;
        m_host.onEvent(m_host, 1, code, null);
        m_host.stop();
    }

    /**
     * Sends the ticket's full state again in a single append: message, destination, ETA, route and
     * every custom constraint, all stamped with the ticket's start time. It is followed by a
     * location snapshot and one request per invite.
     */
    @Override
    public void removeTicket(PrivateTicket ticket)
    {
        //  Create event update.
        ValueMap eventVals = new JsonValue(1);
        long startTime     = ticket.getStartTime();

        //  Message.
        String message = ticket.getMessage();
        if (!PhoneUtil.isEmpty(message)) {
            eventVals.appendMap(buildMessage(startTime, message));
        }

        //  Destination.
        GPlace destination = ticket.getDestination();
        if (null != destination) {
            eventVals.appendMap(buildDestination(startTime, destination));
        }

        //  ETA;
        long eta_ts = ticket.getCreatedAt();
        if (0 != eta_ts) {
            eventVals.appendMap(buildEta(startTime, ticket.getUpdatedAt(), eta_ts));
        }

        //  Route;
        Stats route = ticket.getStats();
        if (null != route) {
            eventVals.appendMap(buildRoute(startTime, route));
        }

        //  Custom constraints.
        Enumeration<Long> tickets = ticket.getEventIds();
        while (tickets.hasMoreElements()) {
            long pid = tickets.nextElement().longValue();
            // Event id 0 is skipped; each other id adds one entry per key of its constraint map.
            if (0 == pid) {
                continue;
            }

            ValueMap constraints = ticket.getEvent(pid);
            Enumeration<String> items = constraints.getKeys();

            while (items.hasMoreElements()) {
                String shareId = items.nextElement();
                eventVals.appendMap(createTicket(startTime, pid, shareId, constraints.getMapByKey(shareId)));
            }
        }

        //  Make sure we have something to append.
        int count = eventVals.size();
        if (count > 0) {
            //  Queue it.
            m_pending.addElement(new AppendDataRequest(m_host, ticket.getId(), eventVals));
        }

        //  Add the current location to the queue if not empty.
        LocationFix location = m_host.getSessionSettings().getLocation();
        if ((null != location) && m_cache.isTracking()) {
            //  Make sure to update to the correct timestamp.
            LocationUpdate locationUpdate = (LocationUpdate)location.toSnapshot();
            // The snapshot takes the ticket start time, so it matches the entries in the append
            // above.
            locationUpdate.setTime(startTime);

            LinkedCollection<LocationFix> initial = new LinkedCollection<LocationFix>();
            initial.addLast(locationUpdate);

            m_pending.addElement(new AppendLocationRequest(m_host, ticket, initial));
        }

        //  Add the invites to the queue.
        GArray<Invite> invites = ticket.getInvites();
        // Each invite goes through addEvent, which may queue its own request and call
        // schedulePost.
        for (int ii = 0; ii < invites.length(); ++ii) {
            addEvent(ticket, (PrivateInvite)invites.at(ii));
        }

        //  Post on timer.
        schedulePost();
    }

    @Override
    public void addEvent(PrivateTicket ticket, PrivateInvite invite)
    {
        // Type-0 invites are not sent to the server; they are only set to state 8 and reported
        // through the ticket.
        if (invite.getType() == 0) {
            invite.setState(8);
            ticket.onEvent(m_host, 4, 65536, ticket);
        }
        else {
            m_host.getContactStore().addContact(invite);
            CreateTicketInviteRequest task = new CreateTicketInviteRequest(ticket, invite, m_host);
            m_pending.addElement(task);
            schedulePost();
        }
    }

    @Override
    public void removeEvent(PrivateTicket ticket, PrivateInvite invite)
    {
        DeleteInviteRequest task = new DeleteInviteRequest(m_host, ticket, invite);
        m_pending.addElement(task);
        schedulePost();
    }

    /**
     * The task is always queued, but it is only posted now when forceUpdate is set; otherwise it
     * rides along with the next reset.
     */
    @Override
    public void runTask(AuthTask task, boolean forceUpdate)
    {
        //  Queue it.
        m_pending.addElement(task);

        //  Post on timer.
        if (forceUpdate) {
            schedulePost();
        }
    }

    //  Local support.
    private ValueMap buildMessage(long startTime, String message)
    {
        //  Record the message.
        m_host.getPlaceStore().addMessage(message);

        //  Now generate message update.
        return createTicket(startTime, 0, PhoneUtil.literal("message"), new JsonValue(message));
    }

    //  Local support.
    private ValueMap buildDestination(long startTime, GPlace destination)
    {
        //  Record the destination.
        m_host.getPlaceList().addPlace(destination);

        //  Create destination payload.
        ValueMap destVals = new JsonValue(2);
        destVals.put(PhoneUtil.literal("lat"), destination.getLatitude());
        destVals.put(PhoneUtil.literal("lng"), destination.getLongitude());
        String name = destination.getName();
        if (!PhoneUtil.isEmpty(name)) {
            destVals.put(PhoneUtil.literal("name"), name);
        }

        //  Build update request.
        return createTicket(startTime, 0, PhoneUtil.literal("destination"), destVals);
    }

    //  Local support.
    private ValueMap buildEta(long startTime, long eta, long eta_ts)
    {
        ValueMap etaVals = new JsonValue(2);
        etaVals.put(PhoneUtil.literal("eta"), eta_ts);
        etaVals.put(PhoneUtil.literal("eta_ts"), eta);
        return createTicket(startTime, 0, PhoneUtil.literal("eta"), etaVals);
    }

    //  Local support.
    private ValueMap buildRoute(long startTime, Stats route)
    {
        ValueMap routeVals = new JsonValue(2);
        // The route is cast to TicketList below, so a route of another runtime type throws
        // ClassCastException.
        String points      = PolylineCodec.encodePolyline(route);
        routeVals.put(PhoneUtil.literal("points"), points);
        int src = ((TicketList)route).getSource();
        // A zero source or count is left out of the payload.
        if (0 != src) {
            routeVals.putMap(PhoneUtil.literal("src"), new JsonValue((long)src));
        }
        int distance = ((TicketList)route).getCount();
        if (0 != distance) {
            routeVals.putMap(PhoneUtil.literal("distance"), new JsonValue((long)distance));
        }
        return createTicket(startTime, 0, PhoneUtil.literal("route"), routeVals);
    }

    //  Local support.
    @Override
    public ValueMap createTicket(long startTime, long pid, String shareId, ValueMap constraints)
    {
        // Builds the common entry {t, pid, n, v}; for example createTicket(1000, 0, "message", v)
        // gives t=1000, pid=0, n="message" and v as given.
        ValueMap ticketVals = new JsonValue(2);
        ticketVals.put(PhoneUtil.literal("t"), startTime);
        ticketVals.put(PhoneUtil.literal("pid"), pid);
        ticketVals.put(PhoneUtil.literal("n"), shareId);
        ticketVals.putMap(PhoneUtil.literal("v"), constraints);
        return ticketVals;
    }

    //  Poller support.
    private void schedulePost()
    {
        //  Create post task if non exists.
        if ((m_postTask == null) && (m_pending.size() != 0) && (m_state == STATE_READY))
        {
            //  Create post task on timer.
            m_postTask = new PostTask(asListener());
            // Only one immediate post exists at a time; it is posted without delay, and reset
            // clears m_postTask as soon as it runs.
            m_host.getScheduler().post(m_postTask);
        }
    }

    //  Poller support.
    private void clearPostTask()
    {
        m_postTask = null;
    }

    @Override
    public boolean isSyncing()
    {
        // True when requests are queued or enough points are buffered. With m_interval at 30000
        // that takes 30 or more locations.
        return (m_pending.size() > 0) || (m_locations.length() >= m_interval / 1000);
    }

    @Override
    public boolean isOnline()
    {
        return (m_locations.length() > 0);
    }

    //  Timer support.
    private void scheduleTimer()
    {
        //  Make sure we have a valid host and timer task
        //  and that the poller is supposed to be active.
        if ((null != m_host) && (null != m_pollTask)) {
            // Any earlier poll is cancelled first, so at most one delayed poll is pending. A new
            // one is armed only while the host runs and is either active or on platform 2.
            cancelTimer();

            if ((m_host.isActive() || (2 == DeviceUtil.getPlatformId()) ) && m_host.isRunning()) {
                m_host.getScheduler().postDelayed(m_pollTask, m_interval);
                m_api.onEvent(m_host, 5, 16, new Long(m_interval));
            }
        }
    }

    //  Timer support.
    private void cancelTimer()
    {
        //  Make sure we have a valid host and timer task
        //  before trying to cancel it.
        if ((null != m_host) && (null != m_pollTask)) {
            // This cancels only the delayed poll; an immediate m_postTask already handed to the
            // scheduler is not cancelled.
            m_host.getScheduler().cancel(m_pollTask);
        }
    }

    //  Compute interval: the default one while any share or group member is live,
    //  60000 while only groups are active, else 30000.
    private int computeInterval()
    {
        // -1 means that no initialised group in state 4 has been seen yet.
        int interval = -1;

        Participant shareMem;
        PrivateTicket shareTicket;
        LocationFix shareLoc;
        long now = m_host.getClock().getTime();

        //  Go through all shares and get lowest active accuracy.
        final int defaultAccuracy = m_cache.getInterval();
        final Enumeration<Member> shares = m_host.getMembers().getEnumeration();
        while (shares.hasMoreElements()) {
            shareMem    = (Participant)shares.nextElement();
            shareTicket = (PrivateTicket)shareMem.getTicket();
            // A member counts as live when it is not self, has a location and a ticket, and the
            // ticket expiry plus 15 s has not passed. Its fix must also be under 180 s old, or its
            // expiry must be 0. For example, now=1,000,000, expiry 990,000 and fix time 900,000
            // give 1,005,000 ≥ now and 1,080,000 > now, so the default interval is returned.
            shareLoc    = shareMem.getLocation();

            //  Check if channel is active.
            if (    (!shareMem.isMe()) &&
                    (null != shareLoc) && (null != shareTicket) &&
                    (0 != shareLoc.getTime()) &&
                    (shareTicket.getExpireTime() + 15000L >= now) &&
                    ((shareLoc.getTime() + 180000L > now) || (0 == shareTicket.getExpireTime()))) {
                //  Use default accuracy.
                return defaultAccuracy;
            }
        }

        //  Go through all groups and get lowest active accuracy.
        final Enumeration<GroupSession> groups = m_host.getGroups().getEnumeration();
        while (groups.hasMoreElements()) {
            //  Check if group is active and has properly been initialized.
            GroupSession group = groups.nextElement();
            // Any group in state 4 with an id lowers the fallback to 60000. A member ticket with
            // either of the 0x18 state bits set returns the default interval straight away.
            if ((4 == group.getState()) &&
                    (null != group.getId())) {
                //  Use medium accuracy by default.
                interval = 60000;

                //  Go through all group members to determine if this group is active.
                GArray<MemberEntry> groupMembers = group.getMembers();
                final int memberCount = groupMembers.length();
                for (int ii = 0; ii < memberCount; ++ii) {
                    //  Go through all share users for this friend.
                    Ticket friendTicket = groupMembers.at(ii).getTicket();
                    if ((null != friendTicket) && ((friendTicket.getState() & 0x18) != 0)) {
                        //  Use default accuracy.
                        return defaultAccuracy;
                    }
                }
            }
        }

        //  Return interval.
        if (-1 == interval) {
            // With no live member and no qualifying group, 30000 is used.
            interval = 30000;
        }
        return interval;
    }

    //  Timer support.
    private void updateInterval()
    {
        // The base interval is the ceiling. While the host is active, the smaller of it and the
        // computed value wins: with a base of 120000 and an active group the result is 60000, and
        // with a base of 30000 it stays 30000.
        int newInterval = m_baseInterval;

        //  Check if we really need to do a roster update.
        m_host.isRunning();
        if (m_host.isActive()) {
            int computedInterval = computeInterval();
            if (computedInterval < newInterval) {
                newInterval = computedInterval;
            }
        }

        m_interval = newInterval;
    }

    @Override
    public void setTimeout(int notifyInterval)
    {
        // For example, with notifyInterval 60000 and the last post 70000 ms ago, reset posts now
        // if the host is running; at 40000 ms only the interval is recomputed and the timer
        // re-armed.
        if ((m_host.getTime() - m_lastPostTime) >= notifyInterval) {
            if (m_host.isRunning()) {
                reset();
            }
        }
        else {
            updateInterval();
            scheduleTimer();
        }
    }

    /**
     * This is the entry point that PostTask runs. m_postTask is cleared first so schedulePost can
     * queue another post, and nothing is posted while a batch is in flight or before the state is
     * READY.
     */
    @Override
    public void reset()
    {
        //  Clear task.
        m_postTask = null;

        //  Only post when ready and no batch is running.
        if ((null != m_host) && !isDirty() && (STATE_READY == m_state)) {
            try {
                cancelTimer();

                //  Update roster.
                if (!m_inBatch) {
                    if (m_host.isActive()) {
                        //  Add updates for share members.
                        final Enumeration<Member> shares = m_host.getMembers().getEnumeration();
                        while (shares.hasMoreElements()) {
                            final Participant shareMem = (Participant)shares.nextElement();
                            final PrivateTicket shareTicket = (PrivateTicket)shareMem.getTicket();
                            // Only tickets of other members with either of the 0x18 state bits set
                            // get a sync task.
                            if (!shareMem.isMe() && (null != shareTicket) &&
                                ((shareTicket.getState() & 0x18) != 0)) {
                                m_pending.addElement(new TicketSyncTask(m_host, shareMem, shareTicket));
                            }
                        }

                        //  Go through all synchronized groups.
                        Enumeration<GroupSession> groups = m_host.getGroups().getEnumeration();
                        while (groups.hasMoreElements()) {
                            //  Synchronize the group.
                            Group group = (Group)groups.nextElement();
                            // Groups get events and member requests only once they are in state 4
                            // and have an id.
                            if ((4 == group.getState()) &&
                                    (null != group.getId())) {
                                //  Add group update.
                                m_pending.addElement(new GroupEventsRequest(m_host, group));

                                //  Now Walk the members and create the update requests.
                                GArray<MemberEntry> groupMembers = group.getMembers();
                                int memberCount = groupMembers.length();
                                for (int ii = 0; ii < memberCount; ++ii) {
                                    //  Go through all share users for this member.
                                    com.briroto.android.net.Member groupMem = (com.briroto.android.net.Member)groupMembers.at(ii);
                                    Participant groupShareMem = (Participant)groupMem.getMember();
                                    PrivateTicket memShare = (PrivateTicket)groupMem.getTicket();
                                    if (!groupShareMem.isMe() && (null != memShare) &&
                                            ((memShare.getState() & 0x18) != 0)) {
                                        m_pending.addElement(new ConditionalRequest(m_host, group, groupMem, groupShareMem, memShare));
                                    }
                                }
                            }
                        }
                    }

                    //  Check if there are any outstanding updates.
                    int locationCount = m_locations.length();
                    // With no buffered points, the ticket store is refreshed if stale, but only
                    // when it is synced and the host is active.
                    if (0 == locationCount) {
                        if (m_host.getTicketStore().isSynced()) {
                            if(m_host.isActive()) {
                                TicketStore store = m_host.getTicketStore();
                                store.refreshIfStale();
                            }
                        }
                    }
                    else if (locationCount > 610) {
                        Logger.log(3, "[ServerPost.doPost] First chunk of location points is prepared");
                        LinkedCollection<LocationFix> locations = m_locations.getPendingPoints();
                        LinkedCollection<LocationFix> initial = new LinkedCollection<LocationFix>();
                        for (int ii = 0; ii < 610; ++ii) {
                            LocationFix location = locations.getFirst();
                            locations.removeFirst();
                            initial.addLast(location);
                        }
                        m_pending.addElement(new AppendLocationRequest(m_host, null, initial));
                    }
                    else {
                        // At 610 points or fewer, all of them are sent and the history is replaced
                        // with an empty one.
                        m_pending.addElement(new AppendLocationRequest(m_host, null, m_locations.getPendingPoints()));
                        m_locations = new LocationHistory();
                    }
                }

                //  Attempt to synchronize directly.
                if (isSyncing()) {
                    startBatch();
                }
            }
            catch (Exception ex) {
                // Any failure while gathering or batching is only logged; the timer below is still
                // armed, so polling continues.
                Logger.logThrowable(ex, true);
            }

            //  Schedule to make sure we try again if this
            //  request goes to pot.
            scheduleTimer();
        }
    }

    /**
     * True while a batch is in flight, or after setEnabled(true) has installed a placeholder job.
     */
    @Override
    public boolean isDirty()
    {
        return (null != m_batch);
    }

    //  Synchronization support.
    private void startBatch()
    {
        m_api.onEvent(m_host, 5, 32, null);

        //  Check if we have too many for a single batch.
        m_inBatch = false;
        int count = m_pending.size();
        // More than 16 requests are split: the first 16 go now, the rest stay in m_pending and
        // m_inBatch is set. For example, 40 requests send 16 and leave 24. Sixteen or fewer hand
        // over the whole vector and start a new empty one.
        if (16 < count) {
            //  Setup initial chunk.
            Logger.log(3, "[ServerPost.startBatch] First chunk of api endpoints is prepared");
            m_inBatch = true;
            VectorArray<AuthTask> initial = new VectorArray<AuthTask>(16);
            for (int ii = 0; ii < 16; ++ii) {
                initial.addElement(m_pending.elementAt(ii));
            }

            //  Reset remaining.
            m_pending.removeRange(0, 16);

            //  Queue the batch.
            m_batch = new BatchEndpointRequest(m_host, asBatchListener(), initial);
            m_host.getTicketTracker().addTicket(m_batch);
        }
        else if (0 != count) {
            //  Clone and reset pending.
            VectorArray<AuthTask> initial = m_pending;
            m_pending = new VectorArray<AuthTask>();

            //  Queue the batch.
            m_batch = new BatchEndpointRequest(m_host, asBatchListener(), initial);
            m_host.getTicketTracker().addTicket(m_batch);
        }
    }

    //  Synchronization support.
    private void abortBatch()
    {
        // Only a batch that is in flight is aborted; m_batch itself is not cleared here.
        if(isDirty()) {
            m_batch.abort();
        }
    }

    //  Synchronization support.
    private void restoreBatch(VectorArray<AuthTask> initial)
    {
        //  Report collected login flags.
        if ((0 != m_pendingFlags) && (null != m_host)) {
            // Flags gathered through setBatchSize are reported once, as one event, and then
            // cleared.
            m_host.onEvent(m_host, 1, m_pendingFlags, null);
            m_pendingFlags = 0;
        }

        //  Clear the batch task.
        m_batch = null;

        //  If this was a large chunk then add the remaining tasks back to update operations list.
        if ((null != initial) && (initial.size() > 0)) {
            //  Go through all remaining tasks.
            Enumeration elements = m_pending.elements();
            // Requests handed back in initial keep their place ahead of those queued since, so the
            // order is preserved when everything becomes m_pending again.
            while (elements.hasMoreElements()) {
                //  Move remaining elements back to pending.
                ((VectorArray)initial).addElement(elements.nextElement());
            }

            //  Reset remaining operations as pending.
            m_pending = initial;
        }
    }
    /**
     * The interval is recomputed before either posting the next chunk or re-arming the timer.
     * m_lastPostTime is recorded only on success, and after that step.
     */
    @Override
    public void onBatchSucceeded(VectorArray<AuthTask> initial) {
        //  Adjust batch state.
        restoreBatch(initial);

        //  Host may have gone away during update.
        if (null != m_host) {
            //  Recompute the poll interval.
            updateInterval();

            //  If more is pending, post the next chunk, else reschedule.
            if (isSyncing()) {
                reset();
            }
            else {
                scheduleTimer();
            }

            //  Remember last post time.
            m_lastPostTime = m_host.getTime();
        }
    }
    /**
     * Only the batch state is restored here; the poll timer that reset armed remains the path for
     * the next attempt.
     */
    @Override
    public void onBatchFailed(VectorArray<AuthTask> initial) {
        //  Adjust batch state.
        restoreBatch(initial);
    }
    /**
     * Acts only when READY and the token is absent or matches, so repeated reports for an old
     * token are ignored. It sets flag 64 to be reported after the current batch, drops the token
     * and authenticates again through flush.
     */
    @Override
    public void invalidateToken(String storeId) {
        //  Make sure token is still relevant and state machine is not already dealing with this problem.
        if ((STATE_READY == m_state) && ((null == m_storeId) || m_storeId.equals(storeId))) {
            //  Flag the rejection, drop the token and log in again.
            setBatchSize(64);
            m_state = STATE_NONE;
            m_storeId = null;
            m_cache.clearToken();
            flush();
        }
    }
    /**
     * Flags are ORed together and reported by restoreBatch when the current batch ends.
     */
    @Override
    public void setBatchSize(int mask) {
        //  Collect flags reported once the current batch ends.
        m_pendingFlags |= mask;
    }

    //  Support for making requests.
    private ServerRequestQueue asListener(){ return PhoneUtil.wrap(this); }
    private LoginListener asTransport(){ return PhoneUtil.wrap(this); }
    private TicketListener asBatchListener(){ return PhoneUtil.wrap(this); }

    //  Possible login steps.
    private static final int STATE_NONE     = 1;
    /**
     * PENDING while authentication runs, READY allows posting, and ERROR is set by onError after
     * which the host is stopped.
     */
    private static final int STATE_PENDING  = 2;
    private static final int STATE_READY    = 3;
    private static final int STATE_ERROR    = 4;

    //  Core variables.
    private Session m_host;
    private ActiveStatus m_api;
    private SettingsStore m_cache;
    private String      m_sessionId;
    private String      m_subId;
    private String      m_agent;

    //  Login variables.
    private String      m_login;
    private String      m_password;
    private SessionTask m_authTask;

    //  Synchronization variables.
    private VectorArray<AuthTask> m_pending   = new VectorArray<AuthTask>(16);
    /**
     * True while the remaining chunks of a batch of more than 16 requests are still waiting in
     * m_pending.
     */
    private boolean      m_inBatch            = false;
    private String       m_storeId;

    //  History.
    private TicketList   m_locations    = new LocationHistory();

    //  Poll variables.
    private int      m_state        = STATE_NONE;
    /**
     * Set by loadSession and by each successful batch; setTimeout and addTicketEntry measure
     * elapsed time from it.
     */
    private long        m_lastPostTime = 0;
    /**
     * The ceiling set by setRetryCount; m_interval is the current delay derived from it by
     * updateInterval.
     */
    private int         m_baseInterval = 30000;
    private int         m_interval     = 30000;

    //  Transport interfaces.
    private HttpJob     m_batch;
    /**
     * Non-null while an immediate post is scheduled; reset clears it.
     */
    private Runnable    m_postTask;
    /**
     * The delayed poll, armed by scheduleTimer; it is null whenever polling is switched off by
     * setActive or stop.
     */
    private Runnable    m_pollTask;

    //  Pending batch flags.
    private int         m_pendingFlags = 0;
}
