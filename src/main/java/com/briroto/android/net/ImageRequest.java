/*
 * Holds one image's URL, drawable and load state, and forwards loading to a Validator such as
 * ImageCache. load() asks the validator to start work unless the request is already loading or
 * loaded. ImageCache.validate() then moves the state to 1 and, on a memory hit, to 2. Events and
 * keyed properties both go through one EventSink, so attach() copies another observable's
 * properties into the same store that the listeners use.
 */
package com.briroto.android.net;

import com.briroto.android.api.EventListener;
import com.briroto.android.api.GObservable;
import com.briroto.android.api.BrirotoClient;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GDrawable;
import com.briroto.android.hal.PhoneUtil;

import java.util.Enumeration;

class ImageRequest implements Destination
{
    //  MEMBERS

    // 0: not loaded, 1: loading, 2: loaded
    private int                 state;
    private String              url;
    private GDrawable           drawable;
    /**
     * ImageCache.validate() tests bit 1 before looking in the memory cache, so the default 3
     * enables that lookup.
     */
    private int                 priority = 3;
    private Validator           listener;
    private EventSink           listeners;


    //  CONSTRUCTION

    public ImageRequest()
    {
        state     = 0;
        listeners = new EventSink(PhoneUtil.literal("Image"));
    }

    public ImageRequest(String url, GDrawable drawable)
    {
        // A supplied drawable counts as already loaded (state 2); null leaves the request
        // unloaded.
        state     = null != drawable ? 2 : 0;
        this.url  = url;
        this.drawable = drawable;
        listeners = new EventSink(PhoneUtil.literal("Image"));
    }


    //  PUBLIC METHODS

    @Override
    public int getState()
    {
        return state;
    }

    @Override
    public String getUrl()
    {
        return url;
    }

    @Override
    public GDrawable getDrawable()
    {
        return drawable;
    }

    @Override
    public boolean load()
    {
        // States 1 and 2 fall through to true, so repeated calls never queue a second load.
        if ((2 != state) && (1 != state))
        {
            if (PhoneUtil.isEmpty(url))
            {
                // An empty URL cannot be loaded, so the drawable is cleared and true is still
                // returned.
                drawable = null;
            }
            else
            {
                // Without a listener nothing can load the image, so the call reports false.
                return (null == listener) ? false : listener.validate(PhoneUtil.wrapThis(this), url);
            }
        }

        return true;
    }

    @Override
    public boolean isLoaded()
    {
        // Unless a load is in progress, a request with a listener drops its drawable and returns
        // to state 0, so the next load() fetches again. It returns false while loading or when
        // there is no listener.
        if ((1 != state) && (null != listener))
        {
            drawable = null;
            state = 0;
            return true;
        }
        return false;
    }

    @Override
    public void setState(int state)
    {
        this.state = state;
    }

    @Override
    public void setUrl(String url)
    {
        this.url = url;
    }

    @Override
    public void setDrawable(GDrawable drawable)
    {
        this.drawable = drawable;
    }

    @Override
    public void setListener(Validator listener)
    {
        this.listener = listener;
    }

    @Override
    public void setPriority(int priority)
    {
        this.priority = priority;
    }

    @Override
    public int getPriority()
    {
        return priority;
    }


    //  EVENT LISTENERS

    @Override
    public boolean addListener(EventListener l)
    {
        return listeners.addListener(l);
    }

    @Override
    public boolean removeListener(EventListener l)
    {
        return listeners.removeListener(l);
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
    public void onEvent(BrirotoClient briroto, int eventType, int eventCode, Object eventData)
    {
        listeners.eventsOccurred(PhoneUtil.wrapThis(this), briroto, eventType, eventCode, eventData);
    }


    //  PROPERTIES

    @Override
    public boolean containsKey(long tag)
    {
        return listeners.hasProperty(tag);
    }

    @Override
    public void setValue(long tag, Object value)
    {
        listeners.setProperty(tag, value);
    }

    @Override
    public Object getValue(long tag)
    {
        return listeners.getProperty(tag);
    }

    @Override
    public void removeValue(long tag)
    {
        listeners.removeProperty(tag);
    }

    @Override
    public Enumeration<Long> getKeys()
    {
        return listeners.propertyKeys();
    }


    //  CO-OPERATION WITH OTHER GOBSERVABLE INTERFACE IMPLEMENTATIONS

    @Override
    public void attach(GObservable handler)
    {
        listeners.copyPropertiesFrom(handler);
    }
}
