/*
 * Handles the guidance screen's add-stop button: it logs an analytics event, has the activity
 * prepare its add-stop menu, and then shows the activity's add-stop dialog.
 */
package se.pridatra.android.client.activity;

import android.view.View;

import com.flurry.android.FlurryAgent;

final class AddStopClickListener implements View.OnClickListener {
    final GuidanceActivity activity;
    
    AddStopClickListener(final GuidanceActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onClick(final View view) {
        FlurryAgent.logEvent("Add stop");
        this.activity.showAddStopMenu();
        this.activity.addStopDialog.show();
    }
}
