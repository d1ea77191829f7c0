package se.pridatra.android.client.activity;

import android.view.View;

/**
 * Zoom-in button; the zoom buttons are refreshed after the new level is set.
 */
final class GuidanceActivity$26 implements View.OnClickListener {

	/* Container */
	final GuidanceActivity activity;

	GuidanceActivity$26(GuidanceActivity container) {
		activity = container;	
	}

	@Override
	final public void onClick(View v) {
		activity.mapController.zoomIn();
		activity.updateZoomButtons();
	}
}
