/*
 * Links a Route to position matching. It registers itself as the route's listener and wakes
 * threads waiting on this object when a part finishes loading. It answers position update
 * callbacks by trying one RouteWalker step. A step that cannot finish is kept in pending. The
 * boolean result goes back through the first element of the caller's Boolean array.
 */
package prirotor;

import prirotor.config.DataListener;
import prirotor.route.Navigator;
import prirotor.route.RoutePosition;
import prirotor.route.Stepper;
import prirotor.route.RouteWalker;

public final class RouteTracker implements DataListener {
    private Stepper pending;
    private final Route route;
    private final RoutePosition tracker;
    private final Navigator matcher;
    private int maxDistance = 50, tolerance = 20;
    
    public RouteTracker(Route route) {
        this.route = route;
        this.tracker = new RoutePosition(route, 0, 0, 0);
        this.matcher = new Navigator(route);
        this.route.setListener(this);
    }
    
    /**
     * Handle callbacks related to loading route parts and updating position.
     */
    @Override
    public final void onEvent(Object source, Object userData, Object data, Object object)
    {
        if (source == Route.DATA_LOADED_EVENT) { // from route
            // Parts load asynchronously, so waiting threads are woken to retry once new data is
            // present.
            wakeWaiters();
        } else if (source == "position update callback message") {
            ((Boolean[])data)[0] = new Boolean(updatePosition());
        }
    }
    
    private synchronized boolean updatePosition() {
        RouteWalker walker = new RouteWalker(matcher, tracker, tolerance);
        boolean result;
        if (!walker.step()) {
            pending = walker;
            result = false;
        } else {
            result = true;
        }
        return result;
    }
    
    private synchronized void wakeWaiters() {
        this.notifyAll();
    }

    @Override
    public final void onFailure(Object url, Object t, Object callback, String message) {
        // null impl
    }
}
