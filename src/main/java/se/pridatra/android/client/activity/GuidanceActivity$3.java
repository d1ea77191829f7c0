package se.pridatra.android.client.activity;

import java.util.concurrent.Callable;

/**
 * Callable that resets the renderer animator and always returns null.
 */
final class GuidanceActivity$3 implements Callable<Object> {

	/* Bridges */
	final GuidanceActivity activity;
	GuidanceActivity$3(GuidanceActivity container) {
		activity = container;
	}

	@Override
	public final Object call() {
		activity.mapRenderer.resetAnimator();
		return null;
	}
}
