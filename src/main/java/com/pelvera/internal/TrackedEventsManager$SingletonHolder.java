package com.pelvera.internal;

/**
 * The instance is created on the first getInstance call.
 */
class TrackedEventsManager$SingletonHolder {
    static TrackedEventsManager INSTANCE = new TrackedEventsManager();

    private TrackedEventsManager$SingletonHolder() {}
}
