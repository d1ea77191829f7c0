/*
 * A progress dialog with a dismissible flag that callers can set; the two-argument constructor
 * uses the app's dialog style.
 */
package se.pridatra.android.client.widget;

import android.app.ProgressDialog;
import android.content.Context;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

public final class LoadingDialog extends ProgressDialog {

	private boolean dismissible = false;

	public LoadingDialog(Context context) {
		super(context);
	}

	public LoadingDialog(Context context, int theme) {
		super(context, R.style.AppDialogTheme);
	}

	public final void setDismissible(boolean dismissible) {
		this.dismissible = dismissible;
	}

}
