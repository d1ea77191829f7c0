package se.pridatra.android.client.activity;

import java.util.concurrent.Callable;

/**
 * Callable that resets the map controller animator and always returns null.
 */
final class GuidanceActivity$4 implements Callable<Object> {
	
	/* Container */
	final GuidanceActivity activity;

	GuidanceActivity$4(GuidanceActivity container) {
		activity = container;
	}

	@Override
	public final Object call() {
		activity.mapController.resetAnimator();
		return null;
	}
}
