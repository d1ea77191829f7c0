/*
 * Polls the last GPS fix every 2000 ms in the background until it is reliable and its status is
 * not 2. Then, on the UI thread, it closes the wait dialog and starts the route for the delegate's
 * pending screen and place, unless a calculation has already been started.
 */
package se.pridatra.android.client;

import android.os.AsyncTask;

import se.pridatra.gps.Core;
import se.pridatra.model.GpsFix;

final class RouteWaitTask extends AsyncTask {
    final GuidanceDelegate delegate;
    private final int mode;

    public RouteWaitTask(GuidanceDelegate delegate, int mode) {
        this.delegate = delegate;
        this.mode = mode;
    }

    @Override
    protected final Object doInBackground(Object[] objects) {
        return waitForRoute((Boolean[]) objects);
    }

    @Override
    protected final void onPostExecute(Object o) {
        Boolean walking = (Boolean) o;
        // A null result means the task was cancelled; routeRequested being set means Continue
        // already started the route.
        if (!delegate.routeRequested && walking != null) {
            delegate.dismissRouteDialog();
            delegate.startRouteCalculation(delegate.pendingActivity,
                    delegate.pendingItem, walking.booleanValue(), mode);
        }
    }

    private Boolean waitForRoute(Boolean... params) {
        while (!isCancelled()) {
            GpsFix gpsFix = Core.getInstance().events.getLastPosition();
            if (gpsFix.isReliable() && gpsFix.status != 2) {
                // This returns the walking flag passed to execute.
                return params[0];
            } else {
                try {
                    // An interrupt does not end the wait; only cancellation or a usable fix stops
                    // the loop.
                    Thread.sleep(2000);
                } catch (InterruptedException x) {
                    // keep polling until cancelled
                }
            }
        }
        return null;
    }
}
