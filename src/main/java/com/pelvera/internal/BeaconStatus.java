package com.pelvera.internal;

/**
 * Information in the system about the state of a beacon (its visibility).
 */
class BeaconStatus {
    private long mEnteredTimeNanos;
    private long mLastSeenTimeNanos;

    /**
     * Creates the beacon status with the time the beacon was discovered, in nanoseconds
     */
    public BeaconStatus(long enteredTimeNanos) {
        // Both times start equal, so a newly created status reports 0 seconds inside.
        mEnteredTimeNanos = enteredTimeNanos;
        mLastSeenTimeNanos = enteredTimeNanos;
    }

    /**
     * Mark the beacon as being visible again
     *
     * @param lastSeenTimeNanos time in nanoseconds
     */
    public void setLastSeenTimeNanos(long lastSeenTimeNanos) {
        mLastSeenTimeNanos = lastSeenTimeNanos;
    }

    /**
     * Calculates the amount of time we decided the user is in the beacon, which is not necessarily
     * the time they were actually in if it hadn't been discovered.
     *
     * @return number of seconds
     */
    public int getSecondsInside() {
        // Integer division rounds toward zero; for example, 2.9e9 ns gives 2 seconds.
        return (int) ((mLastSeenTimeNanos - mEnteredTimeNanos) / 1000000000L);
    }

    /**
     * The last time the beacon was seen, which informs the exit event, in nanoseconds.
     *
     * @return time in nanoseconds
     */
    public long getLastSeenTimeNanos() {
        return mLastSeenTimeNanos;
    }
}
