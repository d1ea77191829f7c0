/*
 * Callable counterpart of ResetMapAnimatorTask for the map renderer. It needs mapRenderer to be
 * non-null when called and always returns null.
 */
package se.pridatra.android.client.activity;

import java.util.concurrent.Callable;

final class ResetRendererAnimatorTask implements Callable<Object> {

	/* Bridges */
	final GuidanceActivity activity;
	ResetRendererAnimatorTask(GuidanceActivity container) {
		activity = container;
	}

	@Override
	public final Object call() {
		activity.mapRenderer.resetAnimator();
		return null;
	}
}
