/*
 * Keeps a list of location fixes in arrival order, plus a reference to the list of another history
 * merged into it. addPointAt accepts a fix only when it is younger than MAX_AGE_MS and no older
 * than the last accepted fix. checkWindow trims expired fixes from the front. onResult writes the
 * pending fixes into a request under locs, and onError rebuilds fixes from that key and appends
 * them.
 */
package com.briroto.android.net;

import com.briroto.android.core.GList;
import com.briroto.android.core.LocationFix;
import com.briroto.android.core.ValueMap;
import com.briroto.android.hal.LinkedCollection;
import com.briroto.android.hal.PhoneUtil;
import com.briroto.android.api.Stats;
import java.util.Enumeration;

/**
 * LocationHistory.
 *
 */
class LocationHistory implements TicketList
{
    /**
     * @constructor
     */
    public LocationHistory()
    {
        // Default constructor.
        mLocations = new LinkedCollection<LocationFix>();
        // Starting at 0 lets the first fix with a non-negative time pass the ordering check in
        // addPointAt.
        mLastTime = 0;
        mSource = SOURCE_UNKNOWN;
        mState = 0;
    }

    /**
     * @constructor
     * @param source
     * the source of the point
     */
    public LocationHistory(int source)
    {
        mLocations = new LinkedCollection<LocationFix>();
        mLastTime = 0;
        mSource = source;
        mState = 0;
    }

    // Public.
    public static final int SOURCE_CACHED    = 0;
    public static final int SOURCE_ACTIVE    = 1;

    /**
     * SOURCE_UNKNOWN shares the value 0 with SOURCE_CACHED, so getSource cannot tell them apart.
     */
    public static final int SOURCE_UNKNOWN   = SOURCE_CACHED;
    /**
     * 600000 ms is ten minutes. It is the age limit in addPointAt and the window setFlag passes to
     * checkWindow.
     */
    public static final long MAX_AGE_MS       = 600000L;

    // TicketList method
    @Override public int length()
    {
        return mLocations.size();
    }

    // TicketList method
    @Override public GList<LocationFix> getHistory()
    {
        // Returns the internal list itself, so callers that change it change this history.
        return mLocations;
    }

    // TicketList method
    @Override public GList<LocationFix> getFixes()
    {
        // Null until setStatusAt has run.
        return mSourceLocations;
    }

    // TicketList method
    @Override public int getCount()
    {
        // Returns the value last stored by removeAt, 0 initially.
        return mState;
    }

    // TicketList method
    @Override public void addLocation(LocationFix point)
    {
        // Appends without the age or order checks and without updating mLastTime.
        mLocations.addLast(point);
    }

    // TicketList method
    @Override public boolean addPointAt(LocationFix point, long now)
    {
        boolean added = false;
        // A non-positive now rejects every point.
        if(0 < now)
        {
            long time = point.getTime();
            // Example: with now 1,000,000 and mLastTime 500,000, a fix at 450,000 is 550,000 ms
            // old (under the limit) but older than the last, so it is rejected. A fix at 600,000
            // is accepted and becomes mLastTime. A fix stamped after now has a negative age and
            // passes the age test.
            if (now - time < MAX_AGE_MS && time >= mLastTime)
            {
                mLastTime = time;
                mLocations.addLast(point);
                added = true;
            }
        }
        return added;
    }

    // TicketList method
    @Override public void setStatusAt(Stats stats, long now)
    {
        // Keep the other history's points and merge them into this one.
        mSourceLocations = ((LocationHistory)stats).mLocations;
        // The cast throws ClassCastException unless stats is a LocationHistory. Its list is kept
        // as mSourceLocations, and each point goes through addPointAt, so only fresh, in-order
        // points are copied.
        for (Enumeration<LocationFix> e = mSourceLocations.elements(); e.hasMoreElements(); )
        {
            LocationFix point = e.nextElement();
            addPointAt(point, now);
        }
    }

    // TicketList method
    @Override public boolean checkWindow(long now, boolean active, long absoluteDuration)
    {
        boolean bFiltered = false;
        while (!mLocations.isEmpty())
        {
            long time = mLocations.getFirst().getTime();
            // A fix stamped after now gets age -1, so it is never removed and stops the loop.
            time = (now >= time) ? (now - time) : -1;
            // Active mode uses a threshold of 0, dropping every fix at or before now; otherwise
            // fixes at least absoluteDuration old are dropped. Example: now 1,000,000, duration
            // 600,000: a first fix at 300,000 (age 700,000) is removed; a next fix at 500,000 (age
            // 500,000) stops the loop.
            if (time >= (active ? 0 : absoluteDuration))
            {
                mLocations.removeFirst();
                bFiltered = true;
            }
            else
            {
                // Stops at the first fix that stays, relying on the list being oldest-first.
                break;
            }
        }

        return bFiltered;
    }

    // TicketList method
    @Override public boolean setFlag(long now, boolean active)
    {
        return checkWindow(now, active, MAX_AGE_MS);
    }

    // TicketList method
    @Override public LinkedCollection<LocationFix> getPendingPoints()
    {
        return mLocations;
    }

    // TicketList method
    @Override public LinkedCollection<LocationFix> getSentPoints()
    {
        return mSourceLocations;
    }

    // TicketList method
    @Override public void setSource(int source)
    {
        mSource = source;
    }

    // TicketList method
    @Override public int getSource()
    {
        return mSource;
    }

    // TicketList method
    @Override public void removeAt(int ticketStatus)
    {
        // Stores the status that getCount returns.
        mState = ticketStatus;
    }

    // TicketList method
    @Override public void onResult(ValueMap req, int flags)
    {
        // Every pending fix is cast to LocationUpdate. Each writes itself into its own JsonValue
        // built with 2, which is appended to the outer value built with 1 and put under locs.
        ValueMap locations = new JsonValue(1);

        // Iterate across all locations.
        for (Enumeration<LocationFix> e = mLocations.elements(); e.hasMoreElements(); )
        {
            LocationUpdate lu = (LocationUpdate)e.nextElement();

            JsonValue location = new JsonValue(2);
            lu.onResult(location, flags);
            locations.appendMap(location);
        }

        req.putMap(PhoneUtil.literal("locs"), locations);
    }

    // TicketList method
    @Override public void onError(ValueMap req)
    {
        // Reads back the locs array that onResult writes. Each entry becomes a new LocationRecord
        // filled by its onError and is appended without the checks of addPointAt. A request
        // without locs adds nothing.
        ValueMap locations = req.getMapByKey(PhoneUtil.literal("locs"));
        if (locations != null)
        {
            int length = locations.size();
            for (int ii = 0; ii < length; ++ii)
            {
                // Grab next entry.
                ValueMap entry = locations.getMapAt(ii);

                // Create a new LocationUpdate based on this entry.
                LocationUpdate lu = new LocationRecord();
                lu.onError(entry);

                // Add at the end of our list.
                mLocations.addLast(lu);
            }
        }
    }

    // -----------------------------------------------------------------------
    // Private Data
    // -----------------------------------------------------------------------

    private LinkedCollection<LocationFix> mLocations;
    private LinkedCollection<LocationFix> mSourceLocations;
    private long mLastTime;
    private int mSource;
    private int mState;
}
