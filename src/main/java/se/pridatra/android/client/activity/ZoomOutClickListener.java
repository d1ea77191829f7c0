/*
 * Zooms the map controller out, then updates the zoom buttons so their state follows the new zoom
 * level.
 */
package se.pridatra.android.client.activity;

import android.view.View;

final class ZoomOutClickListener implements View.OnClickListener {
	
	/* Container */
	final GuidanceActivity activity;

	ZoomOutClickListener(GuidanceActivity container) {
		activity = container;
	}

	@Override
	final public void onClick(View v) {
		activity.mapController.zoomOut();
		activity.updateZoomButtons();
	}
}
