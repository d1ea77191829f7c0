/*
 * Click listener that consumes a click without any effect.
 */
package se.pridatra.android.client.activity;

import android.view.View;

final class NoOpClickListener implements View.OnClickListener {

	/* Container */
	final GuidanceActivity activity;

	NoOpClickListener(GuidanceActivity container) {
		activity = container;
	}

	@Override
	public final void onClick(View v) {
	}
	
}
