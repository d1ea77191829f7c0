/*
 * Turns each guidance message code into UI work on the shared GuidanceActivity: dismissing
 * progress, opening destination info, refreshing speed, guidance, lane and junction views, and
 * showing via-point dialogs. Code 1 is the main update. Codes 9 and 11 show and hide the junction
 * image, and the junction view's visibility then steers the lane logic in code 1. Unknown codes
 * and code 10 cause no UI change.
 */
package se.pridatra.android.client.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.opengl.GuidanceGLEngine;
import se.pridatra.android.client.util.RecyclableBitmap;
import se.pridatra.android.client.util.ResultReceiverIntents;
import se.pridatra.gps.SpeedWarner;
import se.pridatra.model.Place;
import se.pridatra.route.guide.RoadEvent;

final class GuidanceMessageHandler extends Handler {

	/* Bridges */
	final GuidanceActivity activity;

	/**
	 * Uses the no-argument Handler constructor, so messages run on the Looper of the thread that
	 * creates this handler.
	 */
	GuidanceMessageHandler(GuidanceActivity container) {
		super();
		this.activity = container;
	}

	@Override
	public final void handleMessage(Message msg) {

		switch (msg.what) {

		// Code 4 closes both the static progress dialog and the activity's own progress, resumes
		// the renderer without a full refresh and updates the view position. The null checks let
		// it arrive before the map is set up.
		case 4:
			if (GuidanceActivity.progressDialog != null)
				GuidanceActivity.progressDialog.dismiss();
			activity.dismissProgress();
			if (activity.mapRenderer != null)
				activity.mapRenderer.onResume(false);
			if (activity.mapController != null)
				activity.mapController.updateViewPosition();
			break;

		// Code 5 opens destination info only for a Place payload; any other payload is dropped.
		case 5: {
			/* Show destination info */
			if (msg.obj != null && msg.obj instanceof Place) {
				Intent intent = ResultReceiverIntents.createIntent(activity, DestinationInfoActivity.class);
				DestinationInfoActivity.putDestinationExtra(intent, (Place) msg.obj);
				activity.startActivityForResult(intent, 0);
			}
			break;
		}

		case 0:
			activity.updateSpeedDisplay();
			break;

		case 13:
			/* Destination reached */
			activity.onDestinationReached();
			break;

		case 1:
			try {
				// Code 1 does nothing when the navigation state is 0 or there is no route. Any
				// exception is logged, so one failed update does not escape the handler.
				if (activity.navigation.getState() != 0 && activity.navigation.getRoute() != null) {

					/* Update speed sign */
					final RoadEvent signToActivate = SpeedWarner.getCurrentSign();
					final RoadEvent nextSign = SpeedWarner.getPendingSign();
					
					activity.updateGuidance(signToActivate, nextSign);

					if (activity.isInitialized) {
						activity.updateSpeedDisplay();
					}

					// don't update when sign dialog is visible
					if (activity.findViewById(R.id.expandedNotificationPanel).getVisibility() != View.VISIBLE && GuidanceActivity.viewState != 2 && !activity.navigation.isSuppressed()) {
						/* Update lane assist */
						final byte[] laneData = activity.laneData;
						// laneChanged ends false when there is no lane data or the junction image
						// is on screen, because code 9 hides the lane view while the junction view
						// shows.
						boolean laneChanged = true;
						if (laneData == null || activity.junctionView.getVisibility() == View.VISIBLE) {
							laneChanged = false;
						} else {
							if (activity.laneData == null || laneData.length != activity.laneData.length) {
								laneChanged = true;
							} else {
								laneChanged = false;

								for (int i=0; i<laneData.length; i++) {
									if (laneData[i] != activity.laneData[i]) {
										laneChanged = true;
										break;
									}
								}
							}
						}

						// On a change, shows the new lane bitmap and stores the array, then sets
						// the renderer direction: SUN_DIR_DUSK when a camera warning is shown,
						// SUN_DIR_DAY when a notification is showing, otherwise UP_DIR.
						if (laneChanged) {
							final Bitmap laneImage = activity.createLaneBitmap(laneData);
							activity.laneView.setVisibility(View.VISIBLE);
							activity.laneView.setImageBitmap(laneImage);
							activity.laneData = laneData;
							/* Apply camera state */
							if (activity.cameraWarningShown) {
								activity.mapRenderer.setDirection(GuidanceGLEngine.SUN_DIR_DUSK);
							} else {
								if (activity.notificationShowing) {
									activity.mapRenderer.setDirection(GuidanceGLEngine.SUN_DIR_DAY);
								} else {
									activity.mapRenderer.setDirection(GuidanceGLEngine.UP_DIR);
								}
							}
						} else if (laneData == null && activity.laneView.getVisibility() == View.VISIBLE) {
							// Lane data is gone while the view is still visible, so the data is
							// cleared, the view hidden and UP_DIR restored.
							activity.laneData = null;
							activity.laneView.setVisibility(View.INVISIBLE);
							activity.mapRenderer.setDirection(GuidanceGLEngine.UP_DIR);
						} else if (activity.junctionView.getVisibility() == View.VISIBLE) {
							// With the junction image up, lane data is cleared and the lane view
							// hidden, but the direction is left as it was.
							activity.laneData = null;
							activity.laneView.setVisibility(View.INVISIBLE);
						} else {
							if (!activity.notificationShowing) {
								activity.mapRenderer.setDirection(GuidanceGLEngine.UP_DIR);
							}
						}
					} else {
						// Reached when the expanded panel, view state 2 or suppression blocks the
						// update. The lane view is removed only if navigation is not suppressed.
						if (activity.laneView.getVisibility() == View.VISIBLE || !activity.notificationShowing) {
							if (!activity.navigation.isSuppressed()) {
								activity.laneView.setVisibility(View.GONE);
								activity.laneData = null;
								activity.mapRenderer.setDirection(GuidanceGLEngine.UP_DIR);
							}
						}
					}

				}
			} catch (Exception e) {
				Log.e("GuidanceActivity", "Failed to update guidance", e);
			}
			break;

		case 9:

			// Code 9 shows the junction bitmap only in view state 1 without suppression, hiding
			// the guidance panel, the lane view and the speed sign layout. The payload must be a
			// RecyclableBitmap.
			if (GuidanceActivity.viewState == 1 && !activity.navigation.isSuppressed()) {
				RecyclableBitmap junctionBitmap = (RecyclableBitmap) msg.obj;
				activity.junctionView.setImageBitmap(junctionBitmap.getBitmap());
				activity.junctionView.setVisibility(View.VISIBLE);
				activity.setGuidancePanelVisible(false);
				if (activity.laneView.getVisibility() == View.VISIBLE) {
					activity.laneView.setVisibility(View.GONE);
				}
				activity.findViewById(R.id.speedAndSignLayout).setVisibility(View.GONE);
			}
			break;

		case 10: {
			Object payload = msg.obj;
			break;
		}

		// Code 11 undoes code 9. The guidance panel returns only once the activity is initialized,
		// while the speed layout always returns.
		case 11:
			/* junction image disappears */
			activity.junctionView.setVisibility(View.GONE);
			activity.junctionView.setImageDrawable(null);
			if (activity.isInitialized)
				activity.setGuidancePanelVisible(true);
			activity.findViewById(R.id.speedAndSignLayout).setVisibility(View.VISIBLE);
			break;

		// Codes 12 and 15 expect a Place payload. A missed via point first refreshes navigation; a
		// reached one only shows its dialog.
		case 12:
			activity.navigation.refresh();
			Place place = (Place) msg.obj;
			activity.showViaPointMissedDialog(place);
			break;

		case 15:
			place = (Place) msg.obj;
			activity.showViaPointReachedDialog(place);
			break;

		default:
			break;			
		}	
	}
}
