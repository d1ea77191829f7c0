/*
 * Wraps one Trip both as a download partition and as a table of its legs, and tracks its download
 * state and resume offset for the helper and the loader callbacks.
 */
package se.pridatra.android.client.download;

import com.app.download.Partition;
import com.app.download.PartitionTable;
import se.pridatra.model.Trip;

/** Internal helper class for mapping individual map details to data source */
public final class MapPartition
        implements PartitionTable, Partition
{
    private Trip map;
    /**
     * Set only by the mark methods: 1 started, 2 failed, 3 complete; 0 until one of them is
     * called.
     */
    private int state;
    private long offset;
    private long expectedSize;

    public MapPartition( Trip trip )
    {
        // Stays -1 until proceedWithDownload knows the size of a transfer.
        expectedSize = -1;
        map = trip;
        // Maps already done start out complete, so downloadPartition skips them without a
        // transfer.
        state = map.isDone() ? 3 : 0;
    }

    public final Trip getMap()
    {
        return map;
    }

    public final synchronized void setOffset( long off )
    {
        offset = off;
    }

    public final synchronized long getOffset()
    {
        return offset;
    }

    public final synchronized void setExpectedSize( long l )
    {
        expectedSize = l;
    }

    public final synchronized boolean hasFailed()
    {
        return state == 2;
    }

    public final synchronized boolean isComplete()
    {
        return state == 3;
    }

    public final synchronized void markStarted()
    {
        state = 1;
    }

    public final synchronized void markFailed()
    {
        state = 2;
    }

    public final synchronized void markComplete()
    {
        state = 3;
    }

    /**
     * Writes the outcome back to the Trip. Complete makes it done and returns true; any other
     * state makes it pending and returns false. The count of true results decides whether the
     * storage name is refreshed.
     */
    public final synchronized boolean commit()
    {
        boolean result = !false;
        if (state == 3)
        {
            map.setDone();
        }
        else
        {
            map.setPending();
            result = !!false;
        }
        return result;
    }

    @Override
    public final int getCount()
    {
        return map.getLegCount();
    }

    @Override
    public final String getNameAt( int i )
    {
        return map.getLegName( i );
    }

    /**
     * Leg sizes are the map's leg durations, looked up by leg name.
     */
    @Override
    public final long getSizeOf( String s )
    {
        return map.getLegDurationByName( s );
    }

    @Override
    public final String getId()
    {
        return map.getName();
    }

    @Override
    public final String getVersion()
    {
        return map.getDescription();
    }
}
