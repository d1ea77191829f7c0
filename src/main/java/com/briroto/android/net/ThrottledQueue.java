package com.briroto.android.net;

import com.briroto.android.core.GArray;
import com.briroto.android.core.LocationFix;
import com.briroto.android.core.Place;
import com.briroto.android.core.PlaceCollection;
import com.briroto.android.core.PositionListener;
import com.briroto.android.core.TaskScheduler;
import com.briroto.android.hal.PhoneUtil;
import com.briroto.android.hal.Clock;
import com.briroto.android.hal.VectorArray;

/**
 * Holds places and delivers each to the listener once it has stayed near enough for long enough,
 * polling every 5 s.
 */
class ThrottledQueue implements PlaceCollection
{
    public ThrottledQueue(TaskScheduler scheduler)
    {
        _scheduler = scheduler;
        _items = new VectorArray<Place>();
    }

    @Override
    public void addListener(PositionListener listener)
    {
        // Only one listener is kept; a later call replaces the earlier one.
        _listener = listener;
    }

    @Override
    public void addFix(LocationFix newFix)
    {
        // A null fix is stored too, which stops scoring until a real fix arrives.
        _lastFix = newFix;

        // reprocess where things are at
        if (null != _lastFix)
        {
            updateScores(_lastFix);
        }
    }

    @Override
    public void addPlace(Place place)
    {
        _items.addElement(place);

        // process any items we may have had waiting
        if (null != _lastFix)
        {
            updateScores(_lastFix);
        }

        // restart the poll if we have items in the queue
        if (_items.size() > 0)
        {
            schedulePoll();
        }
    }

    @Override
    public void addAllPlaces(GArray<Place> items)
    {
        // add all items to our list
        int count = items.length();
        for (int i = 0; i < count; ++i)
        {
            Place place = items.at(i);
            _items.addElement(place);
        }

        // process any items we may have had waiting
        if (null != _lastFix)
        {
            updateScores(_lastFix);
        }

        // restart the poll if we have items in the queue
        if (_items.size() > 0)
        {
            schedulePoll();
        }
    }
    
    @Override
    public void removePlace(Place place)
    {
        _items.removeElement(place);

        // stop the queue if we're done with it
        if (_items.size() == 0)
        {
            cancelPoll();
        }
    }

    @Override
    public GArray<Place> getPlaces()
    {
        // cancel our poll. we're done here
        cancelPoll();

        GArray<Place> send = _items;
        _items = new VectorArray<Place>();
        return send;
    }

    /**
     * Update our minimum distance scores based on the new fix we got
     */
    private boolean updateScores(LocationFix fix)
    {
        long now = Clock.getTime();

        int size = _items.size();
        for (int i = 0; i < size; ++i)
        {
            // compute our distance from this item
            GeoItem item = (GeoItem)_items.elementAt(i);
            // minAccuracy holds the current distance plus vertical error, in whatever units
            // distanceTo returns.
            item.minAccuracy = (float)fix.distanceTo(item);

            // if we have a lat/long see if we have a vertical
            // error component to handle
            if (fix.hasLatLng())
            {
                item.minAccuracy += fix.getVerticalError();
            }

            // check to see if we're below our minDistance threshold. if so,
            // update various scores and timers
            if (item.minAccuracy < item.minDistance)
            {
                // minDistance only ever decreases; it is the closest approach seen so far.
                item.minDistance = item.minAccuracy;

                // if we aren't in the lock phase of the best time (cur best time + 20s) and we aren't queued
                // then update our best time to it's earliest possible time based on our distance scores
                if (((item.bestTime - now) > 20000) || !item.queued)
                {
                    // At 25 units of distance: now + 20 s + 1000 × 20 = now + 40 s.
                    item.bestTime = now + 20000 + 1000L * (long)(item.minDistance / 1.25);
                }
            }
        }

        // now, check to see if we have any items that are ready to be delivered
        return dispatchReady(now);
    }

    /**
     * Check to see if we have any items available to be delivered yet
     */
    public boolean dispatchReady(long now)
    {
        boolean sent = false;
        VectorArray<Place> send = null;

        int size = _items.size();
        for (int i = 0; i < size; ++i)
        {
            GeoItem item = (GeoItem)_items.elementAt(i);

            // if we aren't already queued check to see how we're faring against
            // our 8 min/distance buckets
            if (!item.queued)
            {
                // Bucket j needs minAccuracy ≤ 1000 − 135.7j and a stay of 300 s − 42.86 s·j. For
                // example j = 7 needs ≤ 50 and 0 s.
                for (int j = 0; j < 8; ++j)
                {
                    // check to see if our minAccuracy fits within this accuracy bucket
                    long threshold = (long)(5 * 60 * 1000.0f - (j * 42857.145f));
                    if (item.minAccuracy <= (1000.0f - (j * 135.71428f)))
                    {
                        // update our time slot if need be
                        if (0L == item.slots[j])
                        {
                            // Records when the item first came inside this bucket; it is reset to
                            // 0 once the item leaves it.
                            item.slots[j] = now;
                        }

                        // if we've beat this slot's time threshold without ever going above this range
                        // mark as queued
                        if ((now - item.slots[j]) >= threshold)
                        {
                            item.queued = true;
                            break;
                        }
                    }
                    else
                    {
                        // clear out our time slot as we've now gone above this accuracy
                        item.slots[j] = 0l;
                    }
                }
            }

            // if the item is queued and ready to be dispatched then check
            // to see if we've hit our time threshold or accuracy threshold (or another 500 meters worth of accuracy)
            if (item.queued && ((item.bestTime <= now) || (item.minAccuracy >= (item.minDistance + 500.0f))))
            {
                // mark as being sent
                item.sent = true;
                sent = true;

                // add to our send queue
                if (null == send)
                {
                    send = new VectorArray<Place>();
                }
                send.addElement(item);
            }
        }

        // if we have items that are ready to be sent, remove the from the queue and notify
        // any listeners
        if (null != send)
        {
            size = send.size();
            for (int i = 0; i < size; ++i)
            {
                Place place = send.elementAt(i);
                if (null != _listener)
                {
                    _listener.onPlaceUpdated(place);
                }
                // Removal happens after the loop over _items ends, so indexes there are never
                // disturbed; it may also cancel the poll.
                removePlace(place);
            }
        }

        return sent;
    }

    private void schedulePoll()
    {
        if (null == _runnable)
        {
            // At most one poll task exists; a null _runnable is the sign that polling is stopped.
            _runnable = new QueuePollTask(PhoneUtil.wrapThis(this));
            _scheduler.postDelayed(_runnable, POLL_INTERVAL_MS);
        }
    }

    private void cancelPoll()
    {
        if (null != _runnable)
        {
            _scheduler.cancel(_runnable);
            _runnable = null;
        }
    }

    /**
     * Called by the task after each run; it does nothing once cancelPoll has cleared the task.
     */
    public void rearmPoll()
    {
        // rearm our next poll if it is still active
        if (null != _runnable)
        {
            _scheduler.postDelayed(_runnable, POLL_INTERVAL_MS);
        }
    }

    private TaskScheduler _scheduler;
    private VectorArray<Place> _items;
    private PositionListener _listener;
    private Runnable _runnable;
    private LocationFix _lastFix;

    public static final long POLL_INTERVAL_MS = 5000L;
}
