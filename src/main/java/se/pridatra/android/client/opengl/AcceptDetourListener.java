/*
 * Handles a click on the detour panel's accept button. It hides the panel and clears the
 * notification queue held by Core. It then builds a detour request from the engine's traffic
 * request and passes it to the reroute progress display. Last, it asks the guidance activity for
 * view state 1. GLEngine.context must be both a GuidanceActivity and a BaseActivity, or the casts
 * throw.
 */
package se.pridatra.android.client.opengl;

import android.view.View;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.GuidanceDelegate;
import se.pridatra.android.client.activity.BaseActivity;
import se.pridatra.android.client.activity.GuidanceActivity;
import se.pridatra.android.client.util.NotificationQueue;
import se.pridatra.gps.Core;
import se.pridatra.core.request.ServerRequest;

/**
 * Accepts the suggested detour and requests the new route.
 */
final class AcceptDetourListener implements View.OnClickListener {
    /**
     * Handler whose engine supplies the pending traffic request when the click arrives.
     */
    final NavigationUiHandler handler;

    AcceptDetourListener(NavigationUiHandler handler) {
        super();
        this.handler = handler;
    }

    @Override
    public final void onClick(View v) {
        ((GuidanceActivity) GLEngine.context).findViewById(R.id.avoidTrafficPanel).setVisibility(View.GONE);
        NotificationQueue notifManager = (NotificationQueue) Core.getInstance().adTracker;
        notifManager.clearNotifications();
        notifManager.resetPriority();
        ServerRequest request = null;
        // With no destination, null is passed and the second flag switches from false to true; the
        // third flag is false in both calls.
        if (handler.engine.trafficRequest.destination != null) {
            request = Core.getInstance().navigator.createDetourRequest(handler.engine.trafficRequest.destination, false, false);
        } else {
            request = Core.getInstance().navigator.createDetourRequest(null, true, false);
        }
        GuidanceDelegate.getInstance().showRerouteProgress((BaseActivity) GLEngine.context, request);
        ((GuidanceActivity) GLEngine.context).requestViewState(1);
    }
}
