/*
 * Toggles night colors. It flips the keepScreenOn setting, swaps the active palette to match and
 * schedules a settings save, then resumes the renderer before closing the menu.
 */
package se.pridatra.android.client.activity;

import android.view.View;

import com.flurry.android.FlurryAgent;

import se.pridatra.gps.Palette;

final class NightColorsClickListener implements View.OnClickListener {

	/* Container */
	final GuidanceActivity activity;

	NightColorsClickListener(GuidanceActivity container) {
		activity = container;
	}

	@Override
	public final void onClick(View v) {
		FlurryAgent.logEvent("Night colors toggled");
		
		// keepScreenOn true pairs with the alternate palette and useAltPalette true.
		// GuidanceMenuShowListener reads the same flag to label the menu entry.
		activity.settings.keepScreenOn = !activity.settings.keepScreenOn;
		if (activity.settings.keepScreenOn) {
			Palette.activeColors = Palette.alternateColors;
			Palette.useAltPalette = true;
		} else {
			Palette.activeColors = Palette.standardColors;
			Palette.useAltPalette = false;
		}
		activity.settings.scheduleSave();
		if (activity.mapRenderer != null) {
			// Passes true, unlike the false passed when the message handler dismisses progress.
			activity.mapRenderer.onResume(true);
		}

		activity.menuDialog.dismiss();
	}
	
}
