/*
 * Callable that resets the map controller's animator and returns null, so it can be submitted
 * wherever a Callable is expected.
 */
package se.pridatra.android.client.activity;

import java.util.concurrent.Callable;

final class ResetMapAnimatorTask implements Callable<Object> {
	
	/* Container */
	final GuidanceActivity activity;

	ResetMapAnimatorTask(GuidanceActivity container) {
		activity = container;
	}

	@Override
	public final Object call() {
		activity.mapController.resetAnimator();
		return null;
	}
}
