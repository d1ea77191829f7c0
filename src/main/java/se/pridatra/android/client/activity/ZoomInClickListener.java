/*
 * Zooms the map controller in, then updates the zoom buttons so their state follows the new zoom
 * level.
 */
package se.pridatra.android.client.activity;

import android.view.View;

final class ZoomInClickListener implements View.OnClickListener {

	/* Container */
	final GuidanceActivity activity;

	ZoomInClickListener(GuidanceActivity container) {
		activity = container;	
	}

	@Override
	final public void onClick(View v) {
		activity.mapController.zoomIn();
		activity.updateZoomButtons();
	}
}
