package se.pridatra.android.client.activity;

import android.content.DialogInterface;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.gps.UserSettings;
import se.pridatra.core.request.ServerRequest;

/**
 * Starts a detour request and shows a cancellable progress dialog for it.
 */
final class DetourRequestClickListener implements DialogInterface.OnClickListener {

	/* Container */
	final GuidanceActivity activity;

	DetourRequestClickListener(GuidanceActivity container) {
		activity = container;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Voice is requested only when enabled in settings and the route kind is not 7. Needs a
		// non-null route.
		final boolean v = UserSettings.getInstance().isVoiceEnabled()
				&& activity.navigation.getRoute().getKind() != 7;

		ServerRequest task = activity.navigation.createDetourRequest(null, v, false);
		activity.runRequest(
				null,
				activity.getString(R.string.PROGRESSPOPUP_CALCULATING_DETOUR), task);

	}

}
