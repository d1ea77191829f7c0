package com.briroto.android.api;

import com.briroto.android.core.GCommon;

/**
 * Generic interface used to listen for changes and updates.
 */
public interface EventListener extends GCommon {
    /**
     * Called when an event has occurred.
     *
     * @param src the client the event belongs to
     * @param type the type of the event
     * @param code a code associated with the type of update
     * @param extra additional details of this particular update.
     */
    void onEvent(BrirotoClient src, int type, int code, Object extra);
}
