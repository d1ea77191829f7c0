package com.briroto.android.net;

import com.briroto.android.api.EventListener;
import com.briroto.android.api.BrirotoClient;
import com.briroto.android.api.GObservable;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.PhoneUtil;
import com.briroto.android.hal.VectorArray;

import java.util.Enumeration;

class GroupListRequestImpl implements GroupListRequest
{
    public GroupListRequestImpl(Session session, TicketTracker owner, String query, int mask)
    {
        this.session = session;
        this.owner = owner;
        this.query = query;
        typeMask = mask;
        results = new VectorArray<Contact>();
        resultCount = 0;

        eventSink = new EventSink(PhoneUtil.getLabel("PersonList"));
    }

    @Override
    public GArray<Contact> getGroups()
    {
        return results;
    }

    @Override
    public int getGroupCount()
    {
        return resultCount;
    }

    @Override
    public void loadAll(VectorArray<Contact> items)
    {
        // Starting a new load aborts any task still running so only one filter writes results.
        if (null != task)
        {
            task.abort();
        }
        groups = items;
        task = new PersonFilterTask(session, PhoneUtil.cast(this), groups, query, typeMask);
        // The task is handed to the tracker, which drives begin and complete.
        owner.addTicket(task);
    }

    @Override
    public void abort()
    {
        if (null != task)
        {
            task.abort();
            task = null;
        }
    }

    /**
     * Called by the filter task with its shared result list, so later additions to that list show
     * up here.
     */
    @Override
    public void loadPage(VectorArray<Contact> results, int count)
    {
        this.results = results;
        resultCount = count;
    }

    //================================================================================
    // EventSink methods
    //================================================================================

    @Override
    public boolean addListener(EventListener listener)
    {
        return eventSink.addListener(listener);
    }

    @Override
    public boolean removeListener(EventListener listener)
    {
        return eventSink.removeListener(listener);
    }

    @Override
    public boolean removeAllListeners()
    {
        return eventSink.removeAllListeners();
    }

    @Override
    public GArray<EventListener> getListeners()
    {
        return eventSink.getListeners();
    }

    @Override
    public void onEvent(BrirotoClient emitter, int eventType, int info, Object extra)
    {
        eventSink.eventsOccurred(PhoneUtil.cast(this), emitter, eventType, info, extra);
    }

    //================================================================================
    // Observable methods
    //================================================================================

    @Override
    public boolean containsKey(long id)
    {
        return eventSink.hasProperty(id);
    }

    @Override
    public void setValue(long id, Object obj)
    {
        eventSink.setProperty(id, obj);
    }

    @Override
    public Object getValue(long id)
    {
        return eventSink.getProperty(id);
    }

    @Override
    public void removeValue(long id)
    {
        eventSink.removeProperty(id);
    }

    @Override
    public Enumeration<Long> getKeys()
    {
        return eventSink.propertyKeys();
    }

    @Override
    public void attach(GObservable sourceObservable)
    {
        eventSink.copyPropertiesFrom(sourceObservable);
    }

    private VectorArray<Contact> groups;
    private VectorArray<Contact> results;
    private int resultCount;
    private TicketTracker owner;
    private Session session;
    private String query;
    private int typeMask;
    private Task task;
    private EventSink eventSink;
}
