/*
 * Implements GObservable by delegating listener management, event delivery and keyed property
 * storage to a single EventSink. The no-argument constructor names the sink with
 * PhoneUtil.getString("Event"); the other uses the given name.
 */
package com.briroto.android.net;

import com.briroto.android.api.EventListener;
import com.briroto.android.api.BrirotoClient;
import com.briroto.android.api.GObservable;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.PhoneUtil;

import java.util.Enumeration;

class EventSource implements GObservable
{
    public EventSource()
    {
        _eventSink = new EventSink(PhoneUtil.getString("Event"));
    }

    public EventSource(String name)
    {
        _eventSink = new EventSink(name);
    }

    @Override
    public boolean addListener(EventListener listener)
    {
        return _eventSink.addListener(listener);
    }

    @Override
    public boolean removeListener(EventListener listener)
    {
        return _eventSink.removeListener(listener);
    }

    @Override
    public boolean removeAllListeners()
    {
        return _eventSink.removeAllListeners();
    }

    @Override
    public GArray<EventListener> getListeners()
    {
        return _eventSink.getListeners();
    }

    @Override
    public void onEvent(BrirotoClient source, int code, int error, Object value)
    {
        // The sink receives this EventSource, through PhoneUtil.identityOf, as the emitting
        // object, along with the original client source and the event data.
        _eventSink.eventsOccurred(PhoneUtil.identityOf(this), source, code, error, value);
    }

    @Override
    public boolean containsKey(long key)
    {
        return _eventSink.hasProperty(key);
    }

    @Override
    public void setValue(long key, Object value)
    {
        _eventSink.setProperty(key, value);
    }

    @Override
    public Object getValue(long key)
    {
        return _eventSink.getProperty(key);
    }

    @Override
    public void removeValue(long key)
    {
        _eventSink.removeProperty(key);
    }

    @Override
    public Enumeration<Long> getKeys()
    {
        return _eventSink.propertyKeys();
    }

    @Override
    public void attach(GObservable owner)
    {
        // Takes on the owner's properties by handing the owner to the sink's copyPropertiesFrom.
        _eventSink.copyPropertiesFrom(owner);
    }

    private EventSink _eventSink;
}
