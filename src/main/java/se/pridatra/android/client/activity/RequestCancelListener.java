/*
 * Cancels the server request tied to a dialog when that dialog is cancelled. A null task is
 * allowed, in which case cancelling changes nothing.
 */
package se.pridatra.android.client.activity;

import android.content.DialogInterface;

import se.pridatra.core.request.ServerRequest;

final class RequestCancelListener implements DialogInterface.OnCancelListener {

	/* Bridges */
	final GuidanceActivity activity;
	final ServerRequest task;

	RequestCancelListener(GuidanceActivity container, ServerRequest task) {
		activity = container;
		this.task = task;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		if (task != null) {
			task.cancel();
		}
	}
}
