/*
 * Refreshes the guidance menu dialog each time it is shown, so its night-colors and sound entries
 * match the current state rather than the state when the dialog was built. Lookups use ids inside
 * the dialog's layout, so the dialog must contain all four views.
 */
package se.pridatra.android.client.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.ImageView;
import android.widget.TextView;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

final class GuidanceMenuShowListener implements DialogInterface.OnShowListener {
		
	/* Container */
	final GuidanceActivity activity;

	GuidanceMenuShowListener(GuidanceActivity container) {
		activity = container;
	}

	@Override
	public final void onShow(DialogInterface dialog) {
		Dialog menuDialog = (Dialog) dialog;
		
		// keepScreenOn is the flag NightColorsClickListener toggles together with the alternate
		// palette. When it is set, the entry offers day mode; otherwise it offers night mode.
		if (GuidanceActivity.settings.keepScreenOn) {
			((ImageView) menuDialog.findViewById(R.id.guidance_night_colors_image)).setBackgroundResource(R.drawable.day_colors_sic);
			((TextView) menuDialog.findViewById(R.id.guidance_night_colors_text)).setText(R.string.GENERALSETTINGS_DAY_MODE);
		} else {
			((ImageView) menuDialog.findViewById(R.id.guidance_night_colors_image)).setBackgroundResource(R.drawable.night_colors_sic);
			((TextView) menuDialog.findViewById(R.id.guidance_night_colors_text)).setText(R.string.GENERALSETTINGS_NIGHT_MODE);
		}
		
		// Muted shows the no-sound icon and unmuted shows the loud icon; the label text is the
		// same in both cases.
		if (activity.isMuted()) {
			((ImageView) menuDialog.findViewById(R.id.guidance_mute_image)).setBackgroundResource(R.drawable.sound_no_sound_guidance_ic);
			((TextView) menuDialog.findViewById(R.id.guidance_mute_text)).setText(R.string.BUTTON_SOUND);
		} else {
			((ImageView) menuDialog.findViewById(R.id.guidance_mute_image)).setBackgroundResource(R.drawable.sound_loud_sound_guidance_ic);
			((TextView) menuDialog.findViewById(R.id.guidance_mute_text)).setText(R.string.BUTTON_SOUND);
		}
		
	}
	
}
