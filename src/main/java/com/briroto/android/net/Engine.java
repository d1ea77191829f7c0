package com.briroto.android.net;

import com.briroto.android.hal.FileStore;
import com.briroto.android.api.BrirotoClient;
import com.briroto.android.hal.DeviceUtil;
import com.briroto.android.api.ActiveStatus;
import com.briroto.android.api.EventListener;
import com.briroto.android.api.GroupList;
import com.briroto.android.api.Invite;
import com.briroto.android.api.MemberList;
import com.briroto.android.api.GObservable;
import com.briroto.android.api.PlaceholderSource;
import com.briroto.android.api.SessionSettings;
import com.briroto.android.api.Sharing;
import com.briroto.android.api.Ticket;
import com.briroto.android.api.UserSettings;
import com.briroto.android.core.GArray;
import com.briroto.android.core.LocationFix;
import com.briroto.android.core.TaskScheduler;
import com.briroto.android.core.ValueMap;
import com.briroto.android.hal.Clock;
import com.briroto.android.hal.PhoneUtil;
import com.briroto.android.hal.PlatformContext;
import com.briroto.android.hal.PlatformFactory;
import com.briroto.android.hal.LocationProvider;
import com.briroto.android.hal.RequestSender;
import com.briroto.android.hal.SensorService;
import com.briroto.android.net.SettingsStore;
import com.briroto.android.hal.StackTraces;
import com.briroto.android.hal.VectorArray;

import java.util.Enumeration;

class Engine
    implements Session
{
    /**
     * Ignored once start() has run and for null, so the scheduler handed to the deactivate task,
     * the watchdog timer and the ticket tracker never changes while they hold it.
     */
    @Override
    public void setScheduler(TaskScheduler scheduler) {
        if (!started && scheduler != null) {
            this.scheduler = scheduler;
        }
    }

    @Override
    public long getTime() {
        return clock.getTime();
    }

    @Override
    public TaskScheduler getScheduler() {
        return scheduler;
    }

    /**
     * Builds every component but only loads persisted state when the app key normalizes to
     * non-null; no component is started here, so start() must run before the stores are wired to a
     * session.
     */
    public Engine(PlatformContext platform, String appKey, String authToken, String prefix) {
        Logger.log(1, "[Briroto.Briroto]");

        this.authToken = authToken;
        this.prefix = prefix;
        active = false;
        activeRefs = 0;
        this.platform = platform;
        // Mode 1 is one of the three values setMode accepts (1, 2, 3).
        mode = 1;
        retryLimit = 1;
        historyRestored = false;
        trackingEnabled = false;
        backgroundEnabled = true;
        cacheEnabled = false;
        // The session id written here goes to AppConstants.baseUrl; getSessionId returns motdUrl
        // instead, so the two are separate values.
        String sessionId = PhoneUtil.literal("api");
        setSessionId(sessionId);
        Diagnostics.applicationKey = appKey;
        Diagnostics.baseUrl = AppConstants.getServerAddress();
        Logger.init(this.platform);
        CrashReporter.init();
        this.scheduler = PlatformFactory.createDispatcher();
        heartbeat = PlatformFactory.createStorage();
        taskQueue = new ServerPost();
        locationStore = new BrirotoLocationManager();
        ticketStore = new UserManager();
        samples = new TicketHistoryManager();
        groups = new GroupStoreImpl();
        dataCache = new NetworkMonitor();
        historyManager = new BatteryMonitor();
        activityStore = new SocialStore();
        connectivity = PlatformFactory.createRequestSender(this.platform.getContext());
        preferences = new AccountConfig();
        stateLogger = new FavoritesManagerImpl();
        shareManager = new RecipientManager();
        contactManager = new MessageHistory();
        requestManager = new PlaceManager();
        prefManager = new DiagnosticsLogger();
        clock = new ClockSync();
        reporter = new SmsSyncTask();
        groupManager = new NotificationCenter(this.platform, prefix);
        session = null;
        eventDispatcher = new RuleChain();
        storage = new ImageCache();
        syncManager = new DeferredSender();
        mapManager = new SearchManager();
        listeners = new EventSink(PhoneUtil.literal("Briroto"));
        wasFetching = false;
        started = false;
        initialized = false;
        healthy = false;

        // appKey is replaced by its normalized form; a null result leaves preferences unloaded and
        // makes start() return without starting.
        this.appKey = CommandParser.normalizeKey(appKey);
        if (this.appKey != null) {
            preferences.open(this.platform, this.prefix, this.appKey, this.authToken);
            stateLogger.init(this.platform, this.prefix);
            contactManager.loadFrom(this.platform, this.prefix);
            requestManager.loadFrom(this.platform, this.prefix);
        }
    }

    private TaskScheduler scheduler;

    /**
     * Static so stored data can be wiped without building an Engine; the account data is cleared
     * even when the preferences store cannot be opened.
     */
    public static void clearData(PlatformContext platform, String prefix) {
        AccountConfig.deleteAccountData(platform, prefix);
        FileStore store = PlatformFactory.createDatabase(platform.getContext(), null, true);
        if (store != null) {
            AccountConfig.deleteConfigFile(store, prefix);
            UserManager.deleteUserFile(store, prefix);
            GroupStoreImpl.deleteStoredGroup(store, prefix);
        }
    }

    /**
     * Returns true only when both app key and auth token are non-empty, and only then sets
     * motdUrl. A missing token dispatches event 1/detail 1 so listeners learn why start failed; a
     * missing key fails silently. Example: app key "abc" gives motdUrl "motd.abc/".
     */
    private boolean resolveMotd(Session session) {
        if (PhoneUtil.isEmpty(appKey)) {
            // No app key, nothing to start.
        }
        else if (PhoneUtil.isEmpty(authToken)) {
            // Authorization token isn't set, so send error back.
            onEvent(session, 1, 1, null);
        }
        else {
            // Prepare configuration URL.
            StringBuilder sb = new StringBuilder(128);
            sb.append("motd.");
            sb.append(appKey);
            sb.append('/');
            motdUrl = sb.toString();
            return true;
        }

        return false;
    }

    @Override
    public void start() {
        // Guarded by initialized, not started, so an Engine that was stopped cannot be started
        // again.
        if (initialized) {
            return;
        }

        Session session = PhoneUtil.wrap(this);
        if (!resolveMotd(session)) {
            return;
        }

        // Registered before any component start, and before started is set, so the platform
        // listener is in place for everything that follows.
        platform.addListener(session);

        started = true;
        initialized = true;
        activeRefs = 0;

        Logger.addSession(session);
        // The current account's credentials ("un", "psw", "key"), read once and shared by
        // ticketStore and taskQueue; null before any account is stored.
        ValueMap cfg = preferences.getCurrentAccount();
        this.session = new TaskQueue(scheduler);
        this.session.hasCapability(2);
        preferences.setSession(session);

        ticketStore.loadSession(session, cfg);
        heartbeat.setListener(session);
        taskQueue.loadSession(session, cfg);
        storage.setSession(session);
        syncManager.setSession(session);
        samples.setSession(session);
        groups.start(session);
        stateLogger.setSession(session);
        shareManager.addItem(session);
        contactManager.addItem(session);
        requestManager.addItem(session);
        prefManager.start(session);
        // The location store gets its session before its provider and throttle are attached.
        locationStore.setSession(session);
        locationStore.setTrackingController(PlatformFactory.createTrackingController(platform.getContext()));
        locationStore.setPlaceCollection(new ThrottledQueue(scheduler));
        dataCache.setSession(session);
        mapManager.setSession(session);
        historyManager.setSession(session);
        activityStore.setSession(session);
        reporter.setSession(session);
        groupManager.setSession(session);
        CrashReporter.register(prefManager);
        // Flushed only after every component has its session, so queued work runs against a fully
        // wired engine.
        taskQueue.flush();

        // Detail 256 marks the started state for listeners.
        onEvent(session, 1, 256, null);

        prefManager.logEvent(PhoneUtil.literal("platform"),
                      PhoneUtil.literal("state"),
                      PhoneUtil.literal("started"));
    }

    @Override
    public void stop() {
        // Idempotent: a second stop, or a stop without a successful start, does nothing.
        if (false == started) {
            return;
        }

        prefManager.logEvent(PhoneUtil.literal("platform"),
                      PhoneUtil.literal("state"),
                      PhoneUtil.literal("stopped"));

        // Cleared first so a DeactivateTask already queued sees started false and does nothing
        // even if cancel misses it.
        started = false;
        activeRefs = 0;
        if (pendingDeactivate != null) {
            scheduler.cancel(pendingDeactivate);
            pendingDeactivate = null;
        }

        Session session = PhoneUtil.wrap(this);
        // Listeners get the stop event (detail 512) while the session and listeners are still
        // attached; they are removed at the end.
        onEvent(session, 1, 512, null);

        // Must precede nulling the session field; getSession already returns null because started
        // is false.
        this.session.setPaused(AppConstants.isNotAndroid());
        this.session = null;

        stopWatchdogTimer();
        CrashReporter.unregister(prefManager);

        groupManager.stop();
        reporter.stop();
        mapManager.stop();
        activityStore.stop();
        historyManager.stop();
        stateLogger.stop();
        shareManager.stop();
        contactManager.stop();
        requestManager.stop();
        prefManager.stop();
        dataCache.stop();
        locationStore.stop();
        ticketStore.stop();
        samples.stop();
        groups.stop();
        storage.stop();
        syncManager.stop();
        taskQueue.stop();
        heartbeat.stop();
        preferences.stop();

        // Listeners are dropped only after the components stop, so events raised during shutdown
        // still reach them.
        dataCache.removeAllListeners();
        historyManager.removeAllListeners();
        mapManager.removeAllListeners();
        removeAllListeners();
        Logger.removeSession(session);
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    /**
     * Runs the work queued for the server.
     */
    @Override
    public void flush()
    {
        if (started)
        {
            taskQueue.flush();
        }
    }

    @Override
    public boolean isConnected()
    {
        return started && dataCache.isSending();
    }

    /**
     * Counts the stored tickets: the active ones when asked, else all.
     */
    @Override
    public int countTickets(boolean active)
    {
        int count = 0;
        if (started)
        {
            GArray<Ticket> tickets = samples.getTickets();
            for (int i = 0, n = tickets.length(); i < n; ++i)
            {
                if (!active || tickets.at(i).isActive())
                {
                    ++count;
                }
            }
        }
        return count;
    }

    @Override
    public void setPaused(boolean paused)
    {
        if (started)
        {
            session.setPaused(paused);
        }
    }

    /**
     * The server comes from a setting (AppConstants.getServerAddress), localhost by default.
     */
    @Override
    public String getServerAddress()
    {
        return AppConstants.getServerAddress();
    }

    @Override
    public String getLanguage()
    {
        return DeviceUtil.getLanguageCode();
    }

    @Override
    public boolean isSharing()
    {
        return started && samples.hasPendingTickets();
    }

    @Override
    public boolean removeTicket(Ticket ticket)
    {
        if (!started)
        {
            return false;
        }
        samples.removeTicketFromList((PrivateTicket)ticket);
        return true;
    }

    /**
     * Reference count of active callers. Returns -1 when not started, otherwise the new count,
     * clamped at 0. Dropping to 0 schedules deactivation after 2000 ms instead of at once, so a
     * quick release/acquire pair does not toggle the state; any positive count cancels that and
     * activates immediately.
     */
    @Override
    public int setActive(boolean active)
    {
        int ret = -1;
        if (started)
        {
            activeRefs += (active) ? (1) : (-1);
            if (activeRefs <= 0)
            {
                activeRefs = 0;

                // At most one deactivate task is pending; it is only needed when currently active.
                if (this.active && pendingDeactivate == null)
                {
                    pendingDeactivate = new DeactivateTask(PhoneUtil.wrap(this));
                    scheduler.postDelayed(pendingDeactivate, 2000L);
                }
            }
            else
            {
                // Cancel pending deactivation
                if (pendingDeactivate != null)
                {
                    scheduler.cancel(pendingDeactivate);
                    pendingDeactivate = null;
                }

                // Activate on demand
                if (!this.active)
                {
                    applyActive(true);
                }
            }
            ret = activeRefs;
        }
        return ret;
    }

    /**
     * No-op when the state is unchanged. On deactivate, records whether work was pending so that
     * the next activate can reset the task queue when power policy allows.
     */
    final void applyActive(boolean active)
    {
        boolean post = false;

        if (this.active != active)
        {
            if (!active)
            {
                // Sampled before active flips to false, since hasPendingWork returns false once
                // inactive.
                wasFetching = hasPendingWork();
                preferences.save();
            }
            else
            {
                if (historyManager.isRunAllowed())
                {
                    post = wasFetching;
                    dataCache.setAutoRefresh(true);
                }

                // Cleared on every activate so a stale flag is not carried into a later one.
                wasFetching = false;
            }

            this.active = active;

            // Dereferences session, so this must only run between start() and stop();
            // DeactivateTask checks started for that reason.
            session.setActive(this.active);
            storage.setActive(this.active);
            ticketStore.setActive(this.active);
            samples.setActive(this.active);
            groups.setActive(this.active);
            stateLogger.setActive(this.active);
            shareManager.setActive(this.active);
            contactManager.setActive(this.active);
            requestManager.setActive(this.active);
            prefManager.setActive(this.active);
            locationStore.setActive(this.active);
            taskQueue.setActive(this.active);
            heartbeat.setActive(this.active);
            groupManager.setActive(this.active);

            // isRunning also updates readiness, location enable and the watchdog as side effects,
            // so it is called on every state change.
            if (isRunning())
            {
                post = true;
            }

            if (post)
            {
                taskQueue.reset();
            }

            // Event 65538/detail 2048 reports the active state change after all components have
            // switched.
            onEvent(PhoneUtil.wrap(this), 65538, 2048, null);

            clock.recordTick();

            prefManager.logEvent(PhoneUtil.literal("platform"),
                          PhoneUtil.literal("state"),
                          PhoneUtil.literal(this.active ? "active" : "inactive"));

            String logStr = PhoneUtil.literal("[Briroto.setActive] active:");
            logStr += (this.active) ? ("true post:") : ("false post:");
            logStr += (post) ? ("true") : ("false");
            Logger.log(3, logStr);
        }
    }

    @Override
    public boolean isActive()
    {
        return active;
    }

    @Override
    public SettingsStore getSettings()
    {
        return preferences;
    }

    @Override
    public ShareListener getSessionSettings()
    {
        // These getters return null until start() has succeeded and still return components after
        // stop(), since initialized is never cleared.
        return (initialized) ? (locationStore) : (null);
    }

    @Override
    public LocationTask getListener()
    {
        return (initialized) ? (historyManager) : (null);
    }

    @Override
    public MessageStore getMembers()
    {
        return (initialized) ? (ticketStore) : (null);
    }

    @Override
    public TicketStore getTicketStore()
    {
        return (initialized) ? (samples) : (null);
    }

    @Override
    public GroupStore getGroups()
    {
        return (initialized) ? (groups) : (null);
    }

    @Override
    public AccountListener getStatus()
    {
        return (initialized) ? (dataCache) : (null);
    }

    @Override
    public InviteListener getSharing()
    {
        return (initialized) ? (activityStore) : (null);
    }

    @Override
    public RequestSender getRequestSender()
    {
        return (initialized) ? (connectivity) : (null);
    }

    @Override
    public GObservable find(String destination, int flags) {
        return find(destination, flags, null);
    }

    /**
     * Returns null when not started or the destination is empty. Otherwise the returned observable
     * carries the destination under key 281474976710657 (2^48 + 1) and the request is queued.
     */
    @Override
    public GObservable find(String destination, int flags, Invite listener) {
        GObservable ret = null;

        if (started && !PhoneUtil.isEmpty(destination)) {
            ret = new EventSource();
            ret.setValue(281474976710657L, destination);
            InviteRequest invite = new InviteRequest(PhoneUtil.wrap(this), destination, ret, flags, listener);
            taskQueue.runTask(invite, true);
        }

        return ret;
    }

    /**
     * Returns true whenever started and the input is non-empty, even if the server does not match;
     * viewer id, ticket, ping and config are applied in either case.
     */
    @Override
    public boolean updateEntry(String exchange, int mode, Invite listener) {
        boolean ret = false;

        if (started && !PhoneUtil.isEmpty(exchange)) {
            BrirotoClient session = PhoneUtil.wrap(this);
            CommandParser cmd = new CommandParser();
            cmd.parse(exchange, false);
            String svr = cmd.getServer();

            // Compare registered server with host in the link.
            if (preferences.matchesServer(svr)) {
                // If destinations exist for this request, create tickets.
                GArray<String> codes = cmd.getInviteCodes();
                if (codes != null) {
                    int len = codes.length();
                    if (len > 0) {
                        // Only invites actually created are collected; the event fires even if
                        // none were.
                        VectorArray<GObservable> tickets = new VectorArray<GObservable>(len);
                        for (int idx = 0; idx < len; ++idx) {
                            String code = codes.at(idx);
                            GObservable obsv = find(code, mode, listener);
                            if (obsv != null) {
                                tickets.addElement(obsv);
                            }
                        }

                        // Notify listeners of all the created tickets.
                        onEvent(session, 65538, 1, tickets);
                    }
                }

                // Groups given in the link.
                GArray<String> friends = cmd.getFriends();
                if (friends != null) {
                    int len = friends.length();
                    if (len > 0)
                    {
                        VectorArray<Object> users = new VectorArray<Object>(len);
                        for (int idx = 0; idx < len; ++idx)
                        {
                            String id = friends.at(idx);
                            // Mode bit 1 routes each group through the groups dispatcher instead
                            // of collecting it; users then stays empty but is still dispatched.
                            if ((mode & 1) != 0) {
                                InviteTargetImpl props = new InviteTargetImpl(id, listener);
                                groups.onEvent(session, 9, 1, props);
                            }
                            else {
                                users.addElement(groups.findGroup(id));
                            }
                        }

                        // Notify listeners of the collected groups.
                        onEvent(session, 65538, 8, users);
                    }
                }
            }
            else {
                // Notify listeners of wrong domain.
                onEvent(session, 65538, 32768, svr);
            }

            // If there's a viewer id associated with this account, use it.
            String viewerId = cmd.getViewerId();
            if (!PhoneUtil.isEmpty(viewerId)) {
                preferences.setViewer(viewerId);
            }

            // If a ticket was passed in the URL, notify observers.
            Ticket ticket = cmd.getTicket();
            if (ticket != null) {
                onEvent(session, 65538, 2, ticket);
            }

            // If ping request passed in the URL, notify observers.
            int g = cmd.getPing();
            if (g != 0) {
                onEvent(session, 65538, 4, new Long(g));
            }

            // If configuration was passed, honor it too.
            String config = cmd.getConfig();
            if (!PhoneUtil.isEmpty(config)) {
                long level = MotdTask.parseLogLevel(config);
                // The parsed level is stored as a long in preferences but narrowed to int for the
                // logger.
                int filterLevel = (int) level;
                ValueMap cfg = preferences.getConfig();
                cfg.put(PhoneUtil.literal("g.fileLog"), level);
                cfg.put(PhoneUtil.literal("g.dbgLog"), level);
                preferences.save();
                Logger.configure(filterLevel, filterLevel, null);
                // Levels below 5 send detail 128, levels 5 and up send 256.
                g = (5L > level) ? (128) : (256);
                onEvent(session, 65538, g, null);
            }

            ret = true;
        }

        return ret;
    }

    @Override
    public Ticket createTicket(PlaceholderSource source) {
        return (!started) ? (null) : (ticketStore.findInvite(source));
    }

    @Override
    public boolean addTicket(Ticket ticket) {
        return (!started) ? (false) : (samples.addTicket(ticket));
    }

    @Override
    public void attachInvite(Ticket ticket, Invite inviteListener) {
        // Only tickets in state 1 with at least one invite, and with a listener present, are sent.
        if (!started || ticket == null || inviteListener == null || 1 != ticket.getState() || ticket.getInvites().length() == 0) {
            return;
        }

        // userId may still be null here if setUserId has not been called.
        ((PrivateInvite)inviteListener).setBrand(userId);
        shareManager.addContact(inviteListener);

        CreateRequest motd = new CreateRequest(PhoneUtil.wrap(this), (PrivateTicket)ticket, (PrivateInvite)inviteListener);
        taskQueue.runTask(motd, true);
    }

    @Override
    public int getConnectionState()
    {
        return connectivity.getPendingCount();
    }

    /**
     * Values other than 1, 2 and 3 are ignored; mode 2 is also refused while getNetworkState
     * returns 3.
     */
    @Override
    public void setMode(int mode)
    {
        switch (mode)
        {
            case 1:
                this.mode = mode;
                break;

            case 3:
                this.mode = mode;
                break;

            case 2:
                // Not allowed while the network state is 3.
                if (3 != getConnectionState())
                {
                    this.mode = mode;
                }
                break;
        }
    }

    @Override
    public int getMode()
    {
        return mode;
    }

    /**
     * This and the other setters guarded by !started only take effect before start().
     */
    @Override
    public void setTrackingEnabled(boolean enabled)
    {
        if (!started)
        {
            trackingEnabled = enabled;
        }
    }

    @Override
    public boolean isTrackingEnabled()
    {
        return trackingEnabled;
    }

    @Override
    public void setTimeout(int count)
    {
        if (!started)
        {
            retryLimit = count;
        }
    }

    @Override
    public int getMaxTickets()
    {
        return retryLimit;
    }

    public void setState(int mode)
    {
        if (!started)
        {
            preferences.setMode(mode);
        }
    }

    public int getSequence()
    {
        // Returns -1 once started.
        return (started) ? (-1) : (preferences.getMode());
    }

    @Override
    public void dumpStackTraces()
    {
        StackTraces.dump(PhoneUtil.wrap(this));
    }

    /**
     * Both levels must lie in 1..7 or neither is applied.
     */
    @Override
    public void setLimits(int dbgLog, int fileLog)
    {
        if (dbgLog > 0 &&
            dbgLog <= 7 &&
            fileLog > 0 &&
            fileLog <= 7) {
            Logger.setLevels(dbgLog, fileLog);
        }
    }

    @Override
    public GArray<GObservable> findListeners(EventListener listener) {
        return (null == listener) ? (null) : (ListenerCollector.collectRelated(PhoneUtil.wrap(this), listener));
    }

    @Override
    public void setRestoreHistory(boolean restore) {
        this.historyRestored = restore;
    }

    @Override
    public boolean isHistoryRestored() {
        return historyRestored;
    }

    @Override
    public void setAutoRefresh(boolean backgroundEnabled) {
        if (!started) {
            this.backgroundEnabled = backgroundEnabled;
        }
    }

    @Override
    public boolean isBackgroundEnabled() {
        return backgroundEnabled;
    }

    @Override
    public void setTestMode(boolean cacheEnabled) {
        if (!started) {
            this.cacheEnabled = cacheEnabled;
        }
    }

    @Override
    public boolean isTestMode() {
        return cacheEnabled;
    }

    @Override
    public void setConfig(ValueMap props) {
        if (!started) {
            this.customProps = props;
        }
    }

    @Override
    public boolean isInitialized() {
        return (preferences.getConfig() != null);
    }

    @Override
    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    /**
     * Always "2.0.37".
     */
    @Override
    public String getApiVersion() {
        StringBuilder sb = new StringBuilder(10);
        sb.append(2).append('.');
        sb.append(0).append('.');
        sb.append(37);
        return sb.toString();
    }

    /**
     * Always false while inactive.
     */
    private boolean hasPendingWork()
    {
        return (active && (ticketStore.hasPending() || groups.hasPending()));
    }

    /**
     * Has a side effect: dispatches 8192 on becoming ready and 16384 on losing readiness, and only
     * on a change, so repeated calls do not repeat events.
     */
    @Override
    public boolean isReady()
    {
        boolean ready = (preferences.isAuthorized() && samples.isSynced());
        if (ready != healthy)
        {
            healthy = ready;
            int evt = (healthy) ? (8192) : (16384);
            onEvent(PhoneUtil.wrap(this), 65538, evt, null);
        }
        return ready;
    }

    @Override
    public boolean isRunning()
    {
        boolean ready = isReady();

        locationStore.setEnabled(ready);
        updateWatchdog(ready);
        return (historyManager.isRunAllowed() && (ready || hasPendingWork() || taskQueue.isSyncing()));
    }

    @Override
    public void onResume()
    {
        boolean ready = isReady();

        locationStore.setEnabled(ready);
    }

    /**
     * Readiness alone is not required: queued, online or syncing work keeps the watchdog wanted.
     */
    private boolean needsWatchdog(boolean ready)
    {
        return (historyManager.isRunAllowed() && (ready || taskQueue.isDirty() || taskQueue.isOnline() || taskQueue.isSyncing()));
    }

    /**
     * Enables only when both needed and ready; needed but not ready leaves the current state
     * unchanged, so a running watchdog keeps going through a transient loss of readiness.
     */
    protected void updateWatchdog(boolean ready)
    {
        boolean needed = needsWatchdog(ready);
        if (needed && ready)
        {
            enableWatchdog();
        }

        if (!needed)
        {
            disableWatchdog();
        }
    }

    private void enableWatchdog()
    {
        // Acquire and release are called on every update even when the timer already exists, so
        // the power lock must tolerate repeated acquire and release.
        historyManager.getBatteryMonitor().acquire();
        startWatchdogTimer();
    }

    private void disableWatchdog()
    {
        historyManager.getBatteryMonitor().release();
        stopWatchdogTimer();
    }

    private void startWatchdogTimer()
    {
        if (watchdogTimer == null)
        {
            Logger.log(1, "[Briroto.startWatchdogTimer]");
            Runnable task = new WatchdogTask(PhoneUtil.wrap(this));
            // Fires every 30000 ms on the engine scheduler; only one timer exists at a time.
            watchdogTimer = PlatformFactory.createTimer(task, 30000L, scheduler);
            watchdogTimer.start();
        }
    }

    private void stopWatchdogTimer()
    {
        if (watchdogTimer != null)
        {
            Logger.log(1, "[Briroto.stopWatchdogTimer]");
            watchdogTimer.stop();
            watchdogTimer = null;
        }
    }

    @Override
    public String getApiKey()
    {
        return appKey;
    }

    @Override
    public String getAuthToken()
    {
        return authToken;
    }

    @Override
    public String getPrefix() {
        return prefix;
    }

    @Override
    public PlatformContext getPlatform()
    {
        return platform;
    }

    @Override
    public ContactStore getContactStore()
    {
        return shareManager;
    }

    @Override
    public FavoritesManager getFavoritesManager()
    {
        return stateLogger;
    }

    @Override
    public PlaceStore getPlaceStore()
    {
        return contactManager;
    }

    @Override
    public PlaceList getPlaceList()
    {
        return requestManager;
    }

    @Override
    public Analytics getAnalytics()
    {
        return prefManager;
    }

    @Override
    public void requestStatus(String deviceId)
    {
        if (started && !PhoneUtil.isEmpty(deviceId))
        {
            RegisterDeviceRequest reg = new RegisterDeviceRequest(PhoneUtil.wrap(this), deviceId);
            taskQueue.runTask(reg, true);
        }
    }

    @Override
    public void requestAllStatus()
    {
        if (started) {
            RegisterDeviceRequest reg = new RegisterDeviceRequest(PhoneUtil.wrap(this), null);
            taskQueue.runTask(reg, true);
        }
    }

    @Override
    public void joinChannel(String channel) {
        if (started) {
            groupManager.setGroupName(channel);
        }
    }

    @Override
    public boolean addEvent(String account, long timestamp, String title, ValueMap payload) {
        if (!started || PhoneUtil.isEmpty(account) || PhoneUtil.isEmpty(title) || payload == null) {
            return false;
        }

        ticketStore.storeMessage(account, timestamp, title, payload);
        return true;
    }

    @Override
    public void setDebugLogLevel(int level)
    {
        if (level > 0 && level <= 7)
        {
            Logger.setDisplayLevel(level);
            preferences.getConfig().put(PhoneUtil.literal("g.dbgLog"), level);
            preferences.save();
        }
    }

    @Override
    public int getDebugLogLevel()
    {
        return Logger.getDisplayLevel();
    }

    @Override
    public void setFileLogLevel(int level)
    {
        if (level > 0 && level <= 7)
        {
            Logger.setLogLevel(level);
            preferences.getConfig().put(PhoneUtil.literal("g.fileLog"), level);
            preferences.save();
        }
    }

    @Override
    public int getFileLogLevel()
    {
        return Logger.getLogLevel();
    }

    @Override
    public String getLogTimestamp()
    {
        return Logger.getLogFile(Clock.getTime());
    }

    @Override
    public void setSessionId(String base)
    {
        AppConstants.baseUrl = base;
    }

    @Override
    public String getSessionId()
    {
        return motdUrl;
    }

    @Override
    public ValueMap getConfig() {
        return customProps;
    }

    @Override
    public ServerRequestQueue getServerPost() {
        return taskQueue;
    }

    @Override
    public TicketTracker getTicketTracker()
    {
        return (started) ? (session) : (null);
    }

    @Override
    public MessageRouter getMessageRouter()
    {
        return (started) ? (eventDispatcher) : (null);
    }

    @Override
    public ValidatorManager getCache()
    {
        return (started) ? (storage) : (null);
    }

    @Override
    public ShareTask getShareTask()
    {
        return (started) ? (syncManager) : (null);
    }

    @Override
    public PlaceSearch getPlaceSearch()
    {
        return (started) ? (mapManager) : (null);
    }

    @Override
    public GroupListener getGroupListener() {
        return (started) ? (groupManager) : (null);
    }

    @Override
    public TimeSource getClock()
    {
        return clock;
    }

    @Override
    public void onLowMemory()
    {
        if (started) {
            storage.onLowMemory();
        }
    }

    /**
     * Assumes ticketStore has a self member with a ticket; called per location sample.
     */
    @Override
    public void addHandler(LocationFix pt) {
        Participant user = (Participant)ticketStore.getSelf();
        Ticket group = user.getTicket();
        long time = clock.getTime();

        user.addPoint(pt);

        // While inactive on platform category 1, power state is refreshed and samples are dropped
        // once running is not allowed, before anything is queued or dispatched.
        if (false == active) {
            samples.updateStates(time);
            if (1 == DeviceUtil.getPlatformId()) {
                historyManager.startTracking();
                if (!historyManager.isRunAllowed())
                {
                    return;
                }
            }
        }

        boolean ready = isReady();
        if (ready) {
            // Point is stored only when ready; otherwise location updates are turned off and an
            // online queue is reset.
            taskQueue.addTicketEntry(time, pt);

            TicketList ticketData = (TicketList)group.getOwnerStats();
            ticketData.addPointAt(pt, time);
            ticketData.setFlag(time, false);
        } else {
            locationStore.setEnabled(false);

            if (taskQueue.isOnline()) {
                taskQueue.reset();
            }
        }

        BrirotoClient session = PhoneUtil.wrap(this);
        int event = 1024;
        // Detail 32768 is added, and the ticket notified, only when both active and ready.
        if (active && ready)
        {
            event |= 32768;
            group.onEvent(session, 4, 128, group);
        }

        // Notify our clients of new sample points.
        onEvent(session, 1, event, null);
    }

    @Override
    public void removeHandler(LocationFix pt) {
        if (!isReady()) {
            locationStore.setEnabled(false);
        }
    }

    @Override
    public boolean addListener(EventListener listener) {
        return listeners.addListener(listener);
    }

    @Override
    public boolean removeListener(EventListener listener) {
        return listeners.removeListener(listener);
    }

    @Override
    public boolean removeAllListeners() {
        return listeners.removeAllListeners();
    }

    @Override
    public GArray<EventListener> getListeners() {
        return listeners.getListeners();
    }

    @Override
    public void onEvent(BrirotoClient emitter, int event, int detail,
                              Object extra) {
        // Listeners receive this engine as the source regardless of the emitter passed in.
        listeners.eventsOccurred(PhoneUtil.wrap(this), emitter, event, detail, extra);
    }

    @Override
    public boolean containsKey(long key) {
        return listeners.hasProperty(key);
    }

    @Override
    public void setValue(long key, Object val) {
        listeners.setProperty(key, val);
    }

    @Override
    public Object getValue(long key) {
        return listeners.getProperty(key);
    }

    @Override
    public void removeValue(long key) {
        listeners.removeProperty(key);
    }

    @Override
    public Enumeration<Long> getKeys() {
        return listeners.propertyKeys();
    }

    @Override
    public void attach(GObservable dst) {
        listeners.copyPropertiesFrom(dst);
    }

    private SettingsStore preferences;
    private MessageStore ticketStore;
    private LocationProvider heartbeat;
    private GroupStore groups;
    private AccountListener dataCache;
    private LocationTask historyManager;
    private RequestSender connectivity;
    private FavoritesManager stateLogger;
    private InviteListener activityStore;
    private ContactStore shareManager;
    private PlaceStore contactManager;
    private PlaceList requestManager;
    private Analytics prefManager;
    private ValidatorManager storage;
    private ServerRequestQueue taskQueue;
    private ShareListener locationStore;
    private TicketStore samples;
    private TicketTracker session;
    private MessageRouter eventDispatcher;
    private ShareTask syncManager;
    private PlaceSearch mapManager;
    private GroupListener groupManager;
    private TimeSource clock;
    private SensorService watchdogTimer;
    private SessionListener reporter;
    private PlatformContext platform;
    private EventSink listeners;

    private String authToken;
    private String appKey;
    private String motdUrl;
    private String prefix;
    private String userId;
    private boolean active;
    private boolean initialized;
    /**
     * Package-visible so DeactivateTask can check it before touching the engine.
     */
    boolean started;
    private boolean wasFetching;
    private boolean healthy;
    private int activeRefs;
    private int mode;
    private int retryLimit;
    private boolean historyRestored;
    private boolean trackingEnabled;
    private boolean backgroundEnabled;
    private boolean cacheEnabled;
    private ValueMap customProps;

    /**
     * Package-visible so DeactivateTask can clear it; non-null only while a deactivation is
     * scheduled.
     */
    Runnable pendingDeactivate;
}
