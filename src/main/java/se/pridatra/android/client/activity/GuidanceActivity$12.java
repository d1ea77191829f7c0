package se.pridatra.android.client.activity;

import android.view.View;

/**
 * Click listener that does nothing.
 */
final class GuidanceActivity$12 implements View.OnClickListener {

	/* Container */
	final GuidanceActivity activity;

	GuidanceActivity$12(GuidanceActivity container) {
		activity = container;
	}

	@Override
	public final void onClick(View v) {
	}
	
}
