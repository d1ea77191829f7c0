/*
 * Callbacks for route events, state changes, junction views, progress, segments and destinations,
 * plus queries for the receiver's busy, ready, count and state.
 */
package se.pridatra.route.guide;

import se.pridatra.model.Place;
import se.pridatra.tiles.TrafficMessage;

public interface RouteListener
{
    void onEvent(byte code, Object details);

    void onStateChanged(int state);

    void onJunction(JunctionView junction);

    void onProgress(int total, int current);

    void onSegmentEnd(Place segment);

    void onDestination(Route route, boolean arrived);

    void onGuidance(TrafficMessage guidance);

    void onSegment(Place segment);

    void onStart();

    boolean isBusy();

    boolean isReady();

    int getCount();

    int getState();

    void onReset();

    void onStop();
}
