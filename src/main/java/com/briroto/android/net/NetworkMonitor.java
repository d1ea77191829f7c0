package com.briroto.android.net;

import com.briroto.android.api.EventListener;
import com.briroto.android.api.BrirotoClient;
import com.briroto.android.api.GObservable;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.PhoneUtil;

import java.util.Enumeration;

class NetworkMonitor implements AccountListener
{
    public NetworkMonitor()
    {
        _connected = false;
        _failureCount = 0;
        _failureStartTime = 0;
        _listeners = new EventSink(PhoneUtil.text("NetworkManager"));
    }

    //=========================
    // AccountListener Methods
    //=========================

    @Override
    public boolean isSending()
    {
        return _connected;
    }

    @Override
    public boolean isReceiving()
    {
        return (_failureCount != 0);
    }

    @Override
    public void setSession(Session session)
    {
        // Store reference
        _session = session;

        // Reset all state
        _connected = false;
        _failureCount = 0;
        _failureStartTime = 0;
    }

    @Override
    public void stop()
    {
        _session = null;
    }

    @Override
    public void setAutoStart(boolean enabled)
    {
        _connected = enabled;
    }

    @Override
    public void setAutoStop(boolean enabled)
    {
        if (_session == null)
        {
            return;
        }

        if (!enabled)
        {
            // Something has gone wrong, at least once! If this is first failure, then alert everyone.
            if (_failureCount == 0)
            {
                _failureStartTime = _session.getClock().getTime();

                onEvent(_session, 5, 1, null);
                _session.getAnalytics().logEvent(PhoneUtil.text("network"), PhoneUtil.text("state"), PhoneUtil.text("failing"));
            }

            _failureCount += 1;
            if (30 == _failureCount)
            {
                // After 30 consecutive failures, request the MOTD regardless of when it was last fetched.
                setAutoRefresh(false);
            }
        }
        else
        {
            // Is this a case where we were failing before? If so, we're back now!
            if (_failureCount != 0)
            {
                // Things are good! We recovered!
                onEvent(_session, 5, 2, null);
                _session.getAnalytics().logEvent(PhoneUtil.text("network"), PhoneUtil.text("state"), PhoneUtil.text("recovered"));
            }

            _failureCount = 0;
            _failureStartTime = 0;
        }
    }

    @Override
    public void setAutoRefresh(boolean enabled)
    {
        if ((_session != null) && (_motdRequest == null))
        {
            if (enabled)
            {
                // Proceed only if at least a day has passed since the last MOTD and the sharing state is 3.
                SettingsStore settings = _session.getSettings();
                enabled = (_session.getTime() - settings.getMotdTime() >= 86400000L);

                if ((enabled) && (_session.getConnectionState() != 3))
                {
                    enabled = false;
                }
            }

            if (enabled)
            {
                _motdRequest = new MotdTask(_session);
                _session.getTicketTracker().addTicket(_motdRequest);
            }
        }
    }

    @Override
    public void setAutoUpdate(boolean refresh)
    {
        // Log a MOTD success that happens while the primary server is failing.
        if ((refresh) && (_failureCount > 0))
        {
            Logger.log(5, "[MOTD] Succeeded while failing to talk to primary server");
        }
        if (_motdRequest != null)
        {
            _motdRequest.abort();
            _motdRequest = null;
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
        _listeners.eventsOccurred(PhoneUtil.asObservable(this), client, event, status, payload);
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
    private boolean                     _connected;             // Connection flag
    private int                         _failureCount;          // Number of consecutive failures
    private long                        _failureStartTime;      // Time of first failure
    private EventSink                 _listeners;             // Listeners to notify when we fail
    private Task                       _motdRequest;           // Outstanding MOTD request
}
