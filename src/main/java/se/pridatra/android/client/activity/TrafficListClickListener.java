/*
 * Handles the guidance screen's traffic-list button: it closes any open menu dialog, logs an
 * analytics event, and opens the traffic screen for a result.
 */
package se.pridatra.android.client.activity;

import android.content.Intent;
import android.view.View;

import com.flurry.android.FlurryAgent;

import se.pridatra.android.client.util.ResultReceiverIntents;

final class TrafficListClickListener implements View.OnClickListener
{
    final GuidanceActivity activity;

    TrafficListClickListener(final GuidanceActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final View view) {
        Intent intent;
        // The menu dialog may never have been created, so it is dismissed only when present.
        if (this.activity.menuDialog != null) {
            this.activity.menuDialog.dismiss();
        }
        FlurryAgent.logEvent("List traffic");
        intent = ResultReceiverIntents.createIntent(this.activity, ShowTrafficActivity.class);
        // Request code 0 is what the activity's result handler receives for this screen.
        this.activity.startActivityForResult(intent, 0);
    }
}
