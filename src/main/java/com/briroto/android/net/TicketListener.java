package com.briroto.android.net;

import com.briroto.android.core.GCommon;
import com.briroto.android.hal.VectorArray;

/**
 * Listener interface definition for receiving ticket
 * task events.
 */
public interface TicketListener extends GCommon
{
    /**
     * Handles notification that the specified id has
     * been removed.
     *
     * @param   id      Ticket id that was removed.
     */
    void invalidateToken(String id);

    /**
     * Handles notification that the listed tasks have
     * been started.
     *
     * @param   tasks   List of tasks that have started.
     */
    void onBatchSucceeded(VectorArray<AuthTask> tasks);

    /**
     * Handles notification that the listed tasks have
     * been finished/completed.
     *
     * @param   tasks   List of tasks that have finished.
     */
    void onBatchFailed(VectorArray<AuthTask> tasks);
}
