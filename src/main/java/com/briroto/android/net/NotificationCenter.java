package com.briroto.android.net;

import com.briroto.android.api.EventListener;
import com.briroto.android.api.BrirotoClient;
import com.briroto.android.api.GObservable;
import com.briroto.android.api.TicketStore;
import com.briroto.android.core.GArray;
import com.briroto.android.core.ValueMap;
import com.briroto.android.hal.PhoneUtil;
import com.briroto.android.hal.PlatformContext;
import com.briroto.android.hal.PlatformFactory;
import com.briroto.android.hal.Preferences;
import com.briroto.android.hal.VectorArray;
import com.briroto.android.json.JsonUtil;

import java.util.Enumeration;

class NotificationCenter implements GroupListener
{
    public NotificationCenter(PlatformContext context, String id)
    {
        _prefs       = PlatformFactory.createPreferences(context.getContext(), id);
        _listeners   = new EventSink(PhoneUtil.text("Notifications"));
        _syncFlagsKey = PhoneUtil.text("sync_flags_v2");
    }

    //=========================
    // GroupListener Methods
    //=========================

    @Override
    public void setSession(Session session)
    {
        // Set pointer to session.
        _session = session;

        // Check whether we have any sync flags that need to be set.
        int flags = takePendingFlags();
        applySyncFlags(flags);
    }

    @Override
    public void stop()
    {
        _session = null;
    }

    @Override
    public void setActive(boolean active)
    {
        if (active && (_session != null))
        {
            // Check whether we have any sync flags that need to be set.
            int flags = takePendingFlags();
            applySyncFlags(flags);
        }
    }

    @Override
    public void setGroupName(String param)
    {
        int value = 0;
        if (!PhoneUtil.isEmpty(param))
        {
            // Parse the notification as a JSON object.
            ValueMap notification = JsonUtil.parseJson(param);
            if (notification != null)
            {
                // This is a JSON notification object, so now we can pull out our data.
                String type = notification.getString(PhoneUtil.text("type"));
                if (!PhoneUtil.isEmpty(type))
                {
                    // Dispatch based on type.
                    Object payload = null;
                    if (type.equals("n_invite"))
                    {
                        // Handle the invite code.
                        payload = parseInvite(notification);
                        if (payload != null)
                        {
                            value = 1;
                        }
                    }
                    else if (type.equals("n_group"))
                    {
                        // Group notifications are ignored.
                    }
                    else if (type.equals("n_viewer"))
                    {
                        // If this notification is for change in viewers, do that too!
                        refreshViewers();
                        value = 4;
                    }
                    else if (type.equals("n_data_value"))
                    {
                        // A data value.
                        payload = parseDataValue(notification);
                        if (payload != null)
                        {
                            value = 8;
                        }
                    }
                    else if (type.equals("n_sync"))
                    {
                        // A sync flags change.
                        payload = parseSyncFlags(notification);
                        if (payload != null)
                        {
                            value = 16;
                        }
                    }

                    // If we got something worth announcing, let the world know!
                    if (value != 0)
                    {
                        onEvent(_session, 65543, value, payload);
                    }
                }
            }
        }
    }

    private String parseInvite(ValueMap notification)
    {
        String result = null;
        String code   = notification.getString(PhoneUtil.text("code"));
        if (!PhoneUtil.isEmpty(code))
        {
            if (null != _session)
            {
                _session.find(code, 1, null);
            }

            result = code;
        }

        return result;
    }

    private void refreshViewers()
    {
        if ((_session != null) && (_session.isRunning()))
        {
            _session.getTicketStore().refresh();
        }
    }

    private UserHandle parseDataValue(ValueMap notification)
    {
        UserHandle userHandle = null;
        String id = notification.getString(PhoneUtil.text("id"));
        ValueMap container = notification.getMapByKey(PhoneUtil.text("data"));
        if (!PhoneUtil.isEmpty(id) && (container != null))
        {
            long timestamp = container.getLong(PhoneUtil.text("t"));
            long fromId    = container.getLong(PhoneUtil.text("pid"));
            String name     = container.getString(PhoneUtil.text("n"));
            ValueMap value  = container.getMapByKey(PhoneUtil.text("v"));
            if ((0 != timestamp) && (name != null) && (value != null))
            {
                com.briroto.android.api.TicketEntry entry = new TicketEntryImpl(timestamp, fromId, name, value);
                if (_session != null)
                {
                    MessageStore messages = (MessageStore)_session.getMembers();
                    Participant member = messages.findMember(id, true);
                    if (member != null)
                    {
                        userHandle = new UserHandle(member, entry);

                        // Notify the world!
                        _session.onEvent(_session, 65538, 4096, userHandle);
                    }
                }
                else
                {
                    Participant member = new ParticipantImpl();
                    member.setTitle(id);
                    userHandle = new UserHandle(member, entry);
                }
            }
        }

        return userHandle;
    }

    private Long parseSyncFlags(ValueMap notification)
    {
        Long result = null;
        String flags = notification.getString(PhoneUtil.text("flags"));
        if (PhoneUtil.isEmpty(flags))
        {
            return result;
        }

        // Split to extract flags
        VectorArray<String> pieces = PhoneUtil.split(flags, "|");
        int count = pieces.size();
        int value = 0;
        for (int ii = 0; ii < count; ii++)
        {
            final String piece = pieces.elementAt(ii);
            if (piece.equals("profile"))
            {
                value |= 1;
            }
            else if (piece.equals("history"))
            {
                value |= 2;
            }
        }

        if (value != 0)
        {
            // Apply the change.
            setMaxMembers(value);
            result = new Long(value);
        }

        return result;
    }

    @Override
    public void setMaxMembers(int numMembers)
    {
        if ((_session != null) && (_session.isStarted()) && (_session.isActive() || _session.getTicketStore().hasPendingTickets()))
        {
            applySyncFlags(numMembers);
        }
        else
        {
            storePendingFlags(numMembers);
        }
    }

    @Override
    public void setMinMembers(int flags)
    {
        int oldFlags = (int)_prefs.getLong(_syncFlagsKey, 0);
        int newFlags = oldFlags & ~flags;
        _prefs.putLong(_syncFlagsKey, newFlags);
    }

    private int takePendingFlags()
    {
        // Grab cached value.
        int flags = (int)_prefs.getLong(_syncFlagsKey, 0);

        // Clear flags from store.
        _prefs.putLong(_syncFlagsKey, 0);

        return flags;
    }

    private void storePendingFlags(int flags)
    {
        // Store pending flags.
        _prefs.putLong(_syncFlagsKey, flags);
    }

    private void applySyncFlags(int flags)
    {
        // Check whether we're doing profile.
        if (0 != (flags & 1))
        {
            // Self member gets updated!
            MessageStore messages = (MessageStore)_session.getMembers();
            messages.acceptMember((Participant)messages.getSelf());
        }

        // Check whether we're doing history.
        if (0 != (flags & 2))
        {
            // Refresh sharing if there are tickets, otherwise refresh the tickets.
            TicketStore tickets = _session.getTicketStore();
            boolean isTicketed = tickets.hasPendingTickets();
            if (isTicketed)
            {
                _session.getTicketStore().refresh();
            }
            else
            {
                tickets.refresh();
            }
        }
    }

    //========================
    // GObservable Methods
    //========================

    @Override
    public boolean addListener(EventListener listener)
    {
        return _listeners.addListener(listener);
    }

    @Override
    public boolean removeListener(EventListener listener)
    {
        return _listeners.removeListener(listener);
    }

    @Override
    public boolean removeAllListeners()
    {
        return _listeners.removeAllListeners();
    }

    @Override
    public GArray<EventListener> getListeners()
    {
        return _listeners.getListeners();
    }

    //========================
    // EventDispatcher Methods
    //========================

    @Override
    public void onEvent(BrirotoClient client, int event, int status, Object payload)
    {
        // Forward event to all listeners.
        _listeners.dispatchEvent(client, event, status, payload);
    }

    //========================
    // ValueStore Methods
    //========================

    @Override
    public boolean containsKey(long key)
    {
        return _listeners.hasProperty(key);
    }

    @Override
    public void setValue(long key, Object value)
    {
        _listeners.setProperty(key, value);
    }

    @Override
    public Object getValue(long key)
    {
        return _listeners.getProperty(key);
    }

    @Override
    public void removeValue(long key)
    {
        _listeners.removeProperty(key);
    }

    @Override
    public Enumeration<Long> getKeys()
    {
        return _listeners.propertyKeys();
    }

    @Override
    public void attach(GObservable from)
    {
        _listeners.copyPropertiesFrom(from);
    }

    private Session                    _session;               // Active session reference
    private Preferences                 _prefs;                 // Stored preferences
    private String                      _syncFlagsKey;          // Preference key for the sync flags
    private EventSink                 _listeners;             // Listeners if we care to notify
}
