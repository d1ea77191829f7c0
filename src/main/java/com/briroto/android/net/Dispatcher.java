package com.briroto.android.net;

import com.briroto.android.api.Stats;
import com.briroto.android.core.GCommon;

/**
 * Analytics dispatching interface.
 */
interface Dispatcher extends GCommon
{
    /**
     * Records statistics.
     *
     * @param   totalDistance   Total distance.
     * @param   duration        Duration.
     * @param   stats           Stats object to use.
     */
    void onPositionUpdate(long totalDistance, long duration, Stats stats);

    /**
     * Attach object to session.
     *
     * @param   session     Session to attach to.
     * @param   ticket      Ticket to attach.
     */
    void start(Session session, PrivateTicket ticket);

    /**
     * Forces the pending data to be sent.
     */
    void onTrackingUpdate();

    /**
     * Sets the reporting interval.
     *
     * @param   reportingInterval   Interval to report at.
     */
    void onEvent(int reportingInterval);

    /**
     * Stops the object.
     */
    void stop();
}
