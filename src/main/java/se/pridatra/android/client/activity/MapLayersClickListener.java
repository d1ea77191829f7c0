/*
 * Opens the map settings screen from the layers icon, logging an analytics event first. The screen
 * is started without a result request.
 */
package se.pridatra.android.client.activity;

import android.content.Intent;
import android.view.View;

import com.flurry.android.FlurryAgent;

final class MapLayersClickListener implements View.OnClickListener {

	/* Container */
	final GuidanceActivity activity;

	MapLayersClickListener(GuidanceActivity container) {
		activity = container;	
	}

	@Override
	final public void onClick(View v) {
		FlurryAgent.logEvent("Clicked layers icon in map");
		activity.startActivity(new Intent(activity, SettingsMapActivity.class));
	}
}
