/*
 * Caches the calendar events supplied by a platform item source and notifies listeners when a new
 * set arrives. attach stores the session, creates the source and registers a wrapped copy of this
 * object with the scheduler; the source later calls back addListener(ItemSource), which stores the
 * items, stamps the refresh time and fires an event. getEvents returns the cached list at once and
 * asks for an asynchronous refresh when the cache is more than ten minutes old. Listener and
 * property calls go to an EventSink.
 */
package com.briroto.android.net;

import com.briroto.android.core.GArray;
import com.briroto.android.api.EventListener;
import com.briroto.android.api.BrirotoClient;
import com.briroto.android.api.GObservable;
import com.briroto.android.hal.Clock;
import com.briroto.android.hal.ItemSource;
import com.briroto.android.hal.PhoneUtil;
import com.briroto.android.hal.PlatformFactory;
import com.briroto.android.hal.TimeTracker;
import com.briroto.android.hal.VectorArray;

import java.util.Enumeration;

/**
 * m_lastRefresh of 0 means no refresh has completed, and the event list starts empty, so getEvents
 * returns an empty list until the first callback arrives.
 */
class CalendarMonitor implements TicketManager, TimeTracker
{
    public CalendarMonitor()
    {
        m_lastRefresh = 0;
        m_events = new VectorArray<TicketInfo>();
        m_listeners = new EventSink(PhoneUtil.literal("Calendar"));
    }

    //
    // TicketManager
    //

    @Override
    public void attach(BrirotoClient context)
    {
        //  Store briroto context
        m_context = (Session)context;

        //  Create platform specific implementation
        m_calendarTracker = PlatformFactory.createItemSource(m_context.getPlatform().getContext());

        //  Attach to implementation
        m_calendarTracker.attachTracker(asHalListener(), m_context.getScheduler());
    }

    /**
     * Must follow attach, since the source is dereferenced; afterwards refresh and getEvents skip
     * the source because m_context is null.
     */
    @Override
    public void stop()
    {
        //  Stop the tracker
        m_calendarTracker.stop();
        m_calendarTracker = null;

        //  Remove briroto context
        m_context = null;
    }

    /**
     * Only going inactive has an effect: zeroing the refresh time makes the elapsed time in
     * getEvents equal to the whole clock reading, so the next call requests a refresh.
     */
    @Override
    public void setActive(boolean active)
    {
        //  Clear the refresh time
        if (!active)
        {
            m_lastRefresh = 0;
        }
    }

    @Override
    public void refresh()
    {
        if (m_context != null)
        {
            m_calendarTracker.refresh();
        }
    }

    /**
     * The age limit is 10 * 60 * 1000 = 600,000 ms. For example, a refresh at clock 1,000,000
     * serves the cache without a new request until the clock passes 1,600,000. The list returned
     * here is the one stored when this call starts, even if a refresh is requested.
     */
    @Override
    public GArray<TicketInfo> getEvents()
    {
        //  If active and not refreshed recently,
        //  request a refresh immediately
        if ((m_context != null) &&
            (Clock.getTime() - m_lastRefresh > 10 * 60 * 1000))
        {
            m_calendarTracker.refresh();
        }

        //  Remember, this is really an async operation
        //  so return the known events
        return m_events;
    }

    //
    // TimeTracker
    //

    @Override
    public long getStartTime()
    {
        // Returns 16 hours in milliseconds, 57,600,000, a fixed value with no dependence on state.
        return (16 * 60 * 60 * 1000);
    }

    @Override
    public long getEndTime()
    {
        // Returns 1 hour in milliseconds, 3,600,000.
        return (1 * 60 * 60 * 1000);
    }

    /**
     * Callback from the item source. Items delivered before the session is started, or after stop,
     * are dropped and the refresh time is left unchanged, so the next getEvents asks again.
     */
    @Override
    public void addListener(ItemSource calendar)
    {
        if ((m_context != null) && m_context.isStarted())
        {
            //  Save the event objects
            m_events = calendar.getItems();

            //  Remember last refresh
            m_lastRefresh = Clock.getTime();

            //  Dispatch event
            onEvent(m_context, 65541, 1, asSelfSensor());
        }
    }

    @Override
    public boolean addListener(EventListener oListener)
    {
        return m_listeners.addListener(oListener);
    }

    @Override
    public boolean removeListener(EventListener oListener)
    {
        return m_listeners.removeListener(oListener);
    }

    @Override
    public boolean removeAllListeners()
    {
        return m_listeners.removeAllListeners();
    }

    @Override
    public GArray<EventListener> getListeners()
    {
        return m_listeners.getListeners();
    }

    @Override
    public void onEvent(BrirotoClient context, int eventType, int eventInfo, Object data)
    {
        m_listeners.eventsOccurred(asSelfSensor(), context, eventType, eventInfo, data);
    }

    @Override
    public boolean containsKey(long key)
    {
        return m_listeners.hasProperty(key);
    }

    @Override
    public void setValue(long key, Object value)
    {
        m_listeners.setProperty(key, value);
    }

    @Override
    public Object getValue(long key)
    {
        return m_listeners.getProperty(key);
    }

    @Override
    public void removeValue(long key)
    {
        m_listeners.removeProperty(key);
    }

    @Override
    public Enumeration<Long> getKeys()
    {
        return m_listeners.propertyKeys();
    }

    @Override
    public void attach(GObservable source)
    {
        m_listeners.copyPropertiesFrom(source);
    }

    //
    // Internal
    //

    private TicketManager asSelfSensor()
    {
        return PhoneUtil.wrap(this);
    }

    private TimeTracker asHalListener()
    {
        return PhoneUtil.wrap(this);
    }

    // Member
    private Session m_context;
    private ItemSource m_calendarTracker;
    private long m_lastRefresh;
    private VectorArray<TicketInfo> m_events;
    private EventSink m_listeners;
}
