/*
 * Runs place searches one at a time and broadcasts their results to listeners. search aborts any
 * search still running, queues a new SearchRequest on the worker queue and returns it as the
 * handle. The request later calls onSearchResults, which drops stale results and turns the rest
 * into an event. setSession must come before search, because the worker queue is only created
 * there, and stop clears it again. Listener and property calls all delegate to one EventSink.
 */
package com.briroto.android.net;

import com.briroto.android.api.EventListener;
import com.briroto.android.api.BrirotoClient;
import com.briroto.android.api.GObservable;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GLatLng;
import com.briroto.android.hal.PhoneUtil;

import java.util.Enumeration;

/* package */ class SearchManager implements PlaceSearch
{
    //=========================================================================
    // Private Fields
    //=========================================================================

    private Task currentSearch;
    private Session briroto;
    private EventSink listeners;
    private TicketTracker worker;

    //=========================================================================
    // Constructor
    //=========================================================================

    public SearchManager()
    {
        // worker stays null until setSession, so search must not be called before it or after
        // stop.
        worker = null;
        listeners = new EventSink(PhoneUtil.textOf("SearchEngine"));
    }

    //=========================================================================
    // PlaceSearch Interface
    //=========================================================================

    @Override
    public void setSession(Session session)
    {
        briroto = session;

        // Each setSession builds a fresh queue on the session's scheduler.
        worker = new TaskQueue(session.getScheduler());
        worker.hasCapability(1);
    }

    @Override
    public void stop()
    {
        worker.setPaused(AppConstants.isNotAndroid());
        worker = null;
        briroto = null;
    }

    @Override
    public GCommon search(String query, GLatLng location)
    {
        // Starting a new search aborts and forgets the previous one.
        if (null != currentSearch) {
            cancelSearch(currentSearch);
        }

        // Passing this as the engine is how the request gets back to onSearchResults.
        currentSearch = new SearchRequest(PhoneUtil.asSource(this), query, null, location);
        worker.addTicket(currentSearch);

        return currentSearch;
    }

    @Override
    public void cancelSearch(GCommon search)
    {
        // Only the handle of the current search can be cancelled; stale or foreign handles are
        // ignored.
        if ((null != currentSearch) && (currentSearch == search)) {
            currentSearch.abort();
            currentSearch = null;
        }
    }

    @Override
    public void onSearchResults(GCommon search, GArray<PlaceDetails> results)
    {
        // Results for a search that was cancelled or replaced no longer match currentSearch and
        // are dropped silently.
        if (currentSearch == search) {
            currentSearch = null;

            if (null != briroto) {
                // A null list, which SearchRequest.end always sends, maps to target 2; any list,
                // even an empty one, maps to target 1.
                int event = (null != results) ? 1 : 2;
                onEvent(briroto, 65537, event, results);
            }
        }
    }

    //=========================================================================
    // EventQueue Interface
    //=========================================================================

    @Override
    public boolean addListener(EventListener listener)
    {
        return listeners.addListener(listener);
    }

    @Override
    public boolean removeListener(EventListener listener)
    {
        return listeners.removeListener(listener);
    }

    @Override
    public boolean removeAllListeners()
    {
        return listeners.removeAllListeners();
    }

    @Override
    public GArray<EventListener> getListeners()
    {
        return listeners.getListeners();
    }

    @Override
    public void onEvent(
        BrirotoClient sender,
        int event,
        int target,
        Object data)
    {
        // This object is passed as the event source for every broadcast.
        listeners.eventsOccurred(PhoneUtil.asSource(this), sender, event, target, data);
    }

    //=========================================================================
    // Properties
    //=========================================================================

    @Override
    public boolean containsKey(long key)
    {
        // Properties are stored on the same EventSink that holds the listeners.
        return listeners.hasProperty(key);
    }

    @Override
    public void setValue(long key, Object value)
    {
        listeners.setProperty(key, value);
    }

    @Override
    public Object getValue(long key)
    {
        return listeners.getProperty(key);
    }

    @Override
    public void removeValue(long key)
    {
        listeners.removeProperty(key);
    }

    @Override
    public Enumeration<Long> getKeys()
    {
        return listeners.propertyKeys();
    }

    @Override
    public void attach(GObservable listener)
    {
        listeners.copyPropertiesFrom(listener);
    }
}
