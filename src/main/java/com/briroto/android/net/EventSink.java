/*
 * Holds a list of event listeners and a map of long-keyed properties for the objects that delegate
 * to it, and delivers events to the listeners on the scheduler's thread. eventsOccurred either
 * calls dispatchEvent directly or posts an EventDispatcher to the scheduler when called off that
 * thread or during a dispatch, so events run in order. While dispatchEvent walks the list, adds
 * and removes are queued in two pending lists and applied after the loop, adds first, so the list
 * is never changed during the walk. The property methods are thin wrappers around a Hashtable.
 */
package com.briroto.android.net;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.api.EventListener;
import com.briroto.android.api.BrirotoClient;
import com.briroto.android.api.GObservable;
import com.briroto.android.hal.PhoneUtil;
import com.briroto.android.hal.VectorArray;

import java.util.Enumeration;
import java.util.Hashtable;

public class EventSink implements GCommon
{
    public EventSink(String name)
    {
        m_name = name;
        m_listeners = new VectorArray<EventListener>();
        m_dispatching = false;
        m_pendingAdds = new VectorArray<EventListener>();
        m_pendingRemoves = new VectorArray<EventListener>();
        m_properties = new Hashtable<Long,Object>();
    }

    // This is the actual operation that does the add
    private boolean addListenerCore(EventListener oListener)
    {
        int hash = oListener.hashCode();
        int count = m_listeners.size();
        for (int ii=0; ii<count; ++ii)
        {
            EventListener listener = m_listeners.elementAt(ii);
            if ((listener.hashCode() == hash) && listener.equals(oListener))
            {
                Logger.log(4, "[CommonSink.addListenerCore] Trying to subscribe the same listener " + oListener.toString() + " on " + m_name);
                return false;
            }
        }

        m_listeners.addElement(oListener);
        return true;
    }

    /**
     * During a dispatch the listener is only queued and true is returned, even if it later turns
     * out to be a duplicate and is dropped.
     */
    public boolean addListener(EventListener oListener)
    {
        if (null == oListener)
        {
            return false;
        }

        if (m_dispatching)
        {
            m_pendingAdds.addElement(oListener);
            return true;
        }

        return addListenerCore(oListener);
    }

    public boolean removeListener(EventListener oListener)
    {
        if (null == oListener)
        {
            return false;
        }

        // A queued remove also returns true whether or not the listener is present; the real
        // removal happens after the dispatch loop.
        if (m_dispatching)
        {
            m_pendingRemoves.addElement(oListener);
            return true;
        }

        return m_listeners.removeElement(oListener);
    }

    public boolean removeAllListeners()
    {
        // Only the listeners present now are queued for removal, so a listener added earlier in
        // the same dispatch is still added afterwards.
        if (m_dispatching)
        {
            //  Add all of the current listeners to the queue of pending removes
            int count = m_listeners.size();
            for (int ii=0; ii<count; ++ii)
            {
                EventListener listener = m_listeners.elementAt(ii);
                m_pendingRemoves.addElement(listener);
            }
        }
        else
        {
            m_listeners.removeAllElements();
        }
        return true;
    }

    /**
     * Returns the live list, not a copy, so callers see later changes.
     */
    public GArray<EventListener> getListeners()
    {
        return m_listeners;
    }

    public void eventsOccurred(GObservable source, BrirotoClient context, int type, int info, Object data)
    {
        // With no listeners the event is dropped here, even before any posting to the scheduler.
        if (0 == m_listeners.size())
        {
            return;
        }

        //  If we are not in the UI thread, always dispatch on main pump
        if (!context.getScheduler().isActive())
        {
            Logger.log(1, "[CommonSink.eventsOccurred] Listener fired event on background " + PhoneUtil.toString(type));
            // The posted dispatcher carries the same source, context, type, info and data, and the
            // event is handled later on the scheduler's thread.
            context.getScheduler().post(new EventDispatcher(source, context, type, info, data));
            return;
        }

        //  If we are currently dispatching from within dispatching, dispatch again the
        //  pump to force the new events to proceed in order after the current events
        if (m_dispatching)
        {
            Logger.log(1, "[CommonSink.eventsOccurred] Reentrant event was detected");
            context.getScheduler().post(new EventDispatcher(source, context, type, info, data));
            return;
        }

        dispatchEvent(context, type, info, data);
    }

    /**
     * Delivers to each listener on the calling thread without the thread and reentrancy checks of
     * eventsOccurred; the flag makes add and remove calls made by listeners go to the pending
     * queues.
     */
    public void dispatchEvent(BrirotoClient context, int type, int info, Object data)
    {
        m_dispatching = true;
        Enumeration<EventListener> e = m_listeners.elements();
        while (e.hasMoreElements())
        {
            EventListener listener = e.nextElement();
            listener.onEvent(context, type, info, data);
        }
        m_dispatching = false;

        //  Process any adds
        if (m_pendingAdds.size() > 0)
        {
            Enumeration<EventListener> i = m_pendingAdds.elements();
            while (i.hasMoreElements())
            {
                EventListener listener = i.nextElement();
                addListenerCore(listener);
            }
            m_pendingAdds.removeAllElements();
        }

        //  Process any removes
        if (m_pendingRemoves.size() > 0)
        {
            Enumeration<EventListener> i = m_pendingRemoves.elements();
            while (i.hasMoreElements())
            {
                EventListener listener = i.nextElement();
                m_listeners.removeElement(listener);
            }
            m_pendingRemoves.removeAllElements();
        }
    }

    public boolean hasProperty(long key)
    {
        return m_properties.containsKey(key);
    }

    /**
     * A Hashtable rejects null keys and values, so a null object throws NullPointerException.
     */
    public void setProperty(long key, Object obj)
    {
        m_properties.put(key, obj);
    }

    public Object getProperty(long key)
    {
        return m_properties.get(key);
    }

    public void removeProperty(long key)
    {
        m_properties.remove(key);
    }

    public Enumeration<Long> propertyKeys()
    {
        return m_properties.keys();
    }

    /**
     * Copies each key and value from source, overwriting matching keys and keeping keys that
     * source lacks.
     */
    public void copyPropertiesFrom(GObservable source)
    {
        for (Enumeration<Long> e = source.getKeys(); e.hasMoreElements();)
        {
            Long key = e.nextElement();
            m_properties.put(key, source.getValue(key));
        }
    }

    private String m_name;
    private VectorArray<EventListener> m_listeners;
    private boolean m_dispatching;
    private VectorArray<EventListener> m_pendingAdds;
    private VectorArray<EventListener> m_pendingRemoves;
    private Hashtable<Long,Object> m_properties;
}
