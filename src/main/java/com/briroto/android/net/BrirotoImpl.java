package com.briroto.android.net;

import com.briroto.android.core.ObjectFactory;
import com.briroto.android.api.ImageResource;
import com.briroto.android.api.Ticket;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GDrawable;
import com.briroto.android.hal.PhoneUtil;
import com.briroto.android.hal.SendLauncher;
import com.briroto.android.lite.GBrirotoLite;
import com.briroto.android.lite.GListenerLite;
import com.briroto.android.lite.GTicketLite;

/**
 * Lite facade over a full Session; every call is gated on the _started, _initialized and
 * _sharingSpeed flags rather than on the session itself, except where noted.
 */
class BrirotoImpl implements GBrirotoLite
{
    /**
     * Creates a new lite session using the specified client.
     * 
     * @param briroto A full API session to use for the lite session.
     */
    public BrirotoImpl(com.briroto.android.api.BrirotoClient briroto)
    {
        super();
        
        // Establish an internal reference between the sessions and create our listener registry.
        _briroto = (Session)briroto;
        // Listener callbacks are posted through the session's handler, so lite listeners run on
        // that handler's thread.
        _listeners = new ListenerRegistry(_briroto.getScheduler());
    }

    /*
     * GBrirotoLite
     */
    
    public void start()
    {
        // Make sure we haven't been initialized before.
        if (!_initialized)
        {
            // Set up platform-dependent implementations
            _briroto.getPlatform().addListener(_briroto);
            
            // Create a listener to relay events.
            _listener = new LiteEventRelay(PhoneUtil.wrap(this));
            // The relay is registered before start() so events raised during startup are forwarded
            // to lite listeners.
            _briroto.addListener(_listener);
            
            // Set ID and start up.
            _briroto.setSessionId(Config.getLiteKey());
            // The session ID and mode must be set before start(); changing them afterwards has no
            // effect on this path.
            _briroto.setMode(2);
            _briroto.start();
            
            // If we couldn't start, clean up and bail out.
            if (!_briroto.isStarted())
            {
                // On a failed start the listener is removed but _initialized stays false, so a
                // later start() call retries the whole sequence.
                _briroto.removeListener(_listener);
                _listener = null;
                return;
            }
            
            // Wrap tickets.
            GArray<Ticket> tickets = _briroto.getTicketStore().getTickets();
            // Each full ticket is mapped to the lite ticket stored in its property slot, so the
            // lite array follows the ticket store's contents.
            _tickets = new MappedArray<Ticket, GTicketLite>(tickets, new TicketExtractor());
            
            // Load the local user's avatar.
            ImageResource avatar = _briroto.getMembers().getSelf().getImage();
            // Kick off the avatar load now so getAvatar() can return a drawable once loading
            // completes.
            avatar.load();
            
            // Flag as fully initialized.
            _started = true;
            _initialized = true;
        }
    }

    /**
     * _initialized is never cleared here, so after stop() a further start() does nothing; one
     * instance runs at most once.
     */
    public void stop()
    {
        // Only act if we are running.
        if (_started)
        {
            // Stop session and clear references.
            _started = false;
            // Setting this flag after stop makes allowSpeedSharing a no-op and isSharingSpeed
            // report false from now on.
            _sharingSpeed = true;
            _briroto.stop();
            // getTickets() returns null from here on.
            _tickets = null;
            
            // Remove internal listener.
            _briroto.removeListener(_listener);
            _listener = null;
        }
    }

    public void setActive(boolean active)
    {
        // Only act if we are running.
        if (_started)
        {
            // Set active state.
            _briroto.setActive(active);
        }
    }

    public boolean isSynced()
    {
        // Retrieve synced state, but only if running.
        return ((_started) ? (_briroto.getTicketStore().isSynced()) : (false));
    }

    /**
     * Empty or null nicknames are ignored rather than clearing the profile name.
     */
    public void setNickname(String nickname)
    {
        // Only act if we are running.
        if ((_started) && (!PhoneUtil.isEmpty(nickname)))
        {
            // Update the nickname.
            _briroto.getMembers().getSelf().setNamedImage(nickname, null);
        }
    }

    public void setAvatar(GDrawable avatar)
    {
        // Only act if we are running.
        if ((_started) && (avatar != null))
        {
            // Load avatar from passed-in image.
            _briroto.getMembers().getSelf().setNamedImage(null, avatar);
        }
    }

    public void setAvatar(String avatar, int size)
    {
        // Make sure we are running and have a valid URL.
        if ((_started) && (!PhoneUtil.isEmpty(avatar)))
        {
            // Only a string that begins with "http" is treated as remote; a match elsewhere in the
            // string does not count.
            if (0 == avatar.indexOf("http", 0))
            {
                // This is a URL, create a reference and load it.
                Destination dest = (Destination)com.briroto.android.api.BrirotoFactory.createImage((GDrawable)null);
                dest.setPriority(0);
                dest.setListener(_briroto.getCache());
                dest.setUrl(avatar);
                // AvatarListener sets the profile and detaches itself once the load settles.
                dest.addListener(new AvatarListener());
                dest.load();
            }
            else if (0 == avatar.indexOf("file", 0))
            {
                // This is a local file, make sure we have a proper user manager.
                com.briroto.android.api.MemberList member = _briroto.getMembers();
                if (null != member)
                {
                    // Attempt to load the file as a drawable.
                    GDrawable drawable = ObjectFactory.createDrawable(avatar, size);
                    if (null != drawable)
                    {
                        // File is present and valid, set as avatar.
                        member.getSelf().setNamedImage(null, drawable);
                    }
                }
            }
        }
    }

    public String getNickname()
    {
        // If we have a user manager, retrieve the local nickname.
        com.briroto.android.api.MemberList member = _briroto.getMembers();
        // Unlike the setters, this reads the profile even when not started.
        return ((null != member) ? (member.getSelf().getNickname()) : (null));
    }

    public GDrawable getAvatar()
    {
        // If we have a user manager, retrieve the local avatar.
        com.briroto.android.api.MemberList member = _briroto.getMembers();
        return ((null != member) ? (member.getSelf().getImage().getDrawable()) : (null));
    }

    /**
     * Returns -1 when not started or when neither a URL nor a completed sync is present; 2
     * otherwise.
     */
    public int isAvatarSet()
    {
        int result = -1;
        if (_briroto.isStarted())
        {
            // Only update value if session is still valid.
            ImageResource dest = _briroto.getMembers().getSelf().getImage();
            if (dest.getUrl() != null)
            {
                // Avatar has set URL.
                result = 2;
            }
            else if (_briroto.getTicketStore().isSynced())
            {
                // No URL, but we're synced.
                result = 2;
            }
        }
        return result;
    }

    public void enableIntroScreen(boolean enable)
    {
        // Set state directly, regardless of initialization.
        _introScreenEnabled = enable;
    }

    public boolean isIntroScreenEnabled()
    {
        // Report on state directly, regardless of initialization.
        return _introScreenEnabled;
    }

    public void allowSpeedSharing(boolean allow)
    {
        // Only act if the session hasn't been stopped.
        if (!_sharingSpeed)
        {
            _briroto.getSettings().allowSpeedSharing(allow);
        }
    }

    public boolean isSharingSpeed()
    {
        // Report on state only if the session hasn't been stopped.
        return ((_sharingSpeed) ? (false) : (_briroto.getSettings().isSharingSpeed()));
    }

    public void setRestoreHistory(boolean restore)
    {
        // Set state directly, regardless of initialization.
        _briroto.setRestoreHistory(restore);
    }

    public boolean isHistoryRestored()
    {
        // Report on state directly, regardless of initialization.
        return _briroto.isHistoryRestored();
    }

    /**
     * Returns true only when the send flow was launched; false if not started or the share ticket
     * already carries a lite ticket in its property slot.
     */
    public boolean sendTicket(GTicketLite ticket, int options)
    {
        boolean result = false;
        
        // Only act if we are running.
        if (_started)
        {
            boolean introShown = false;
            if (_introScreenEnabled) 
            {
                // See if we've shown the intro before.
                if (!isIntroShown())
                {
                    // Flag intro as shown and record for future reference.
                    markIntroShown();
                    // The intro is marked shown before launching, so it appears at most once even
                    // if the send is abandoned.
                    introShown = true;
                }
                else
                {
                    // Intro has been shown in the past.
                    introShown = false;
                }
            }

            // Pass encapsulated ticket to the send flow, saving intro and returning
            // the result (launch or not).
            Ticket newTicket = ((LiteTicket)ticket).getShare();
            // The same property key that TicketExtractor reads; its presence means the share
            // ticket is already wrapped.
            if (!newTicket.containsKey(281474976714753L))
            {
                TicketEventTask task = new TicketEventTask(ticket, _briroto, newTicket);
                result = SendLauncher.launchSend(_briroto, newTicket, introShown, options, task);
            }
        }
        
        return result;
    }

    public GArray<GTicketLite> getTickets()
    {
        // Return ticket collection.
        return _tickets;
    }

    /*
     * IDispatcherLite
     */
    
    /**
     * Adds the specified listener to the list of listeners to receive event
     * notifications.
     * 
     * @param listener  Listener to add.
     * @return True if listener was added to the listener list, otherwise false.
     * @see com.briroto.android.lite.GListenerLite
     */
    public boolean addListener(GListenerLite listener)
    {
        // Pass listener to registry.
        return _listeners.addListener(listener);
    }
    
    /**
     * Removes the specified listener from the list of listeners receiving event
     * notifications.
     * 
     * @param listener  Listener to remove.
     * @return True if listener was removed from the listener list, otherwise false.
     */
    public boolean removeListener(GListenerLite listener)
    {
        // Pass listener to registry.
        return _listeners.removeListener(listener);
    }
    
    /**
     * Removes all listeners from the list.
     * 
     * @return True if all listeners were removed, otherwise false.
     */
    public boolean removeAllListeners()
    {
        // Pass request to registry.
        return _listeners.removeAllListeners();
    }

    /*
     * IBaseLite
     */

    public GArray<GListenerLite> getListeners()
    {
        // Retrieve listeners from registry.
        return _listeners.getListeners();
    }

    public void eventsOccurred(GBrirotoLite dispatcher, int events, Object object1, Object object2)
    {
        _listeners.eventsOccurred(dispatcher, events, object1, object2);
    }

    /*
     * BrirotoImpl
     */
    
    public void showAbout()
    {
        SendLauncher.launchLiteSend(PhoneUtil.wrap(this), _briroto);
    }

    public long getTime()
    {
        // Proxy request to full client.
        return _briroto.getTime();
    }
    
    public String getApiVersion()
    {
        // Gives "1.0.2".
        return new StringBuilder(10)
                .append(1)
                .append('.')
                .append(0)
                .append('.')
                .append(2)
                .toString();
    }
    
    public boolean isIntroShown()
    {
        // Retrieve settings store and read the intro flag.
        SettingsStore settings = _briroto.getSettings();
        // Any stored value of 1 or more counts as shown; a missing entry reads as below 1, so the
        // intro counts as not shown.
        return (settings.getConfig().getLong(Config.getIntroVersion()) >= 1L);
    }
    
    public void markIntroShown()
    {
        // Retrieve settings store, set the intro flag, and fire to disk.
        SettingsStore settings = _briroto.getSettings();
        settings.getConfig().put(Config.getIntroVersion(), 1L);
        // Saved immediately so the flag survives a restart even if the app ends before the next
        // save.
        settings.save();
    }
    
    /*
     * BrirotoImpl (private)
     */
    
    /**
     * Reference to full API session corresponding to this lite instance.
     */
    private Session _briroto;

    /**
     * Internal event listener for the full API.
     */
    private com.briroto.android.api.EventListener _listener;
    
    /**
     * Listener registry.
     */
    private ListenerRegistry _listeners;
    
    /**
     * Cached array of visible tickets.
     */
    private GArray<GTicketLite> _tickets;
    
    /**
     * Flag indicating whether BrirotoClient is currently started.
     */
    private boolean _started = false;
    /**
     * Flag indicating whether BrirotoClient has been initialized at least once.
     */
    private boolean _initialized = false;
    
    /**
     * Flag set once the session has been stopped; speed sharing is no longer touched after that.
     */
    private boolean _sharingSpeed = false;
    
    /**
     * Flag indicating whether the intro screen is enabled or not.
     */
    private boolean _introScreenEnabled = true;

}
