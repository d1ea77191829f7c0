package com.briroto.android.net;

import com.briroto.android.hal.Clock;

/**
 * Basic clock management
 */
class ClockSync implements TimeSource
{
    /**
     * Sets the time received from the server
     */
    @Override
    public void setServerTime(long serverTime) {
        // Store it off
        m_serverTime = serverTime;

        // Now determine the offset, but only apply it if it makes sense
        long local = Clock.getTime();
        // Positive offset means the server clock is ahead of the local clock.
        long offset = serverTime - local;
        // Offset only grows, except when it drops by at least 15000 ms; for example, a current
        // 2000 ms offset and a new 500 ms are ignored, but a new -14000 replaces it. The first
        // sample is always taken.
        if (!m_hasOffset || offset > m_offset || ((m_offset - offset) >= 15000)) {
            // Store off new offset, go with new value
            m_offset = offset;

            // Can now use offset
            m_hasOffset = true;
        }
    }

    /**
     * Returns the time received from the server
     */
    @Override
    public long getServerTime() { return m_serverTime; }

    /**
     * Returns current time based on server sync
     */
    @Override
    public long getTime() { return Clock.getTime() + m_offset; }

    /**
     * Converts a local time to a time based on the server's
     */
    @Override
    public long adjust(long local) { return local + m_offset; }

    /**
     * Sets the latency gathered from latest update
     */
    @Override
    public void setLatency(long latency) { m_latency = latency; }

    /**
     * Commits the last recorded latency value when requested
     *
     * @return last recorded latency
     */
    @Override
    public long commitLatency(boolean commit) {
        // Store it off if asked to
        if (commit) {
            // Committing does not reset the pending latency, so later calls return the same value
            // until setLatency is called.
            m_committedLatency = m_latency;
        }

        // Return the latency
        return m_latency;
    }

    /**
     * Sets the committed lateny value
     */
    @Override
    public void setCommittedLatency(long latency) { m_committedLatency = latency; }

    /**
     * Returns the latency value previously recorded by commitLatency
     */
    @Override
    public long getCommittedLatency() { return m_committedLatency; }

    /**
     * Updates the latest time and tick count
     */
    @Override
    public void recordTick() {
        // Store off
        m_lastTickTime = Clock.getTime();
        // Plain increment; concurrent callers can lose counts.
        ++m_tickCount;
    }

    /**
     * Returns the time we were created
     */
    @Override
    public long getStartTime() { return m_startTime; }

    /**
     * Returns the utc timestamp for when the most recent tick occurred
     */
    @Override
    public long getLastTickTime() { return m_lastTickTime; }

    /**
     * Returns the total number of ticks that have occurred
     */
    @Override
    public int getTickCount() { return m_tickCount; }

    private long m_offset = 0;
    private long m_serverTime = 0;
    /**
     * -1 marks that no latency has been committed yet.
     */
    private long m_committedLatency = -1;
    private long m_latency = 0;
    /**
     * Both start and last tick are taken at construction, so a fresh instance reports no elapsed
     * ticks.
     */
    private long m_startTime = Clock.getTime();
    private long m_lastTickTime = Clock.getTime();
    private boolean m_hasOffset = false;
    private int m_tickCount = 0;
}
