/*
 * Repaints a LinearRouteOverviewView once per second while it is shown. Each run posts
 * invalidate() to the UI thread, because the Timer thread must not touch views. The view's context
 * must be an Activity.
 */
package se.pridatra.android.client.util;

import android.app.Activity;

import java.util.TimerTask;

final class OverviewRedrawTask extends TimerTask
{
    final LinearRouteOverviewView overview;
    
    OverviewRedrawTask(LinearRouteOverviewView view)
    {
        super();
        overview = view;
    }
    
    public final void run()
    {
        if (overview.isShown())
        {
            ((Activity) overview.getContext()).runOnUiThread(new Runnable()
            {
                public final void run()
                {
                    overview.invalidate();
                }
            });
            
            // A fresh task is scheduled because a TimerTask cannot be scheduled twice. Once the
            // view is no longer shown, no new task is queued and the chain stops.
            overview.redrawTimer.schedule(new OverviewRedrawTask(overview), 1000L);
        }
    }
}
