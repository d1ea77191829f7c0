package se.pridatra.android.client.activity;

import android.content.DialogInterface;

/**
 * Cancel button of the confirmation dialog; it only closes the dialog, so nothing runs.
 */
final class MoreActivity$2$2 implements DialogInterface.OnClickListener
{
	final MoreActivity$2 outer;

	MoreActivity$2$2(MoreActivity$2 outer) {
      this.outer = outer;
    }

	public final void onClick(DialogInterface dialog, int which) {
       dialog.dismiss();
    }
}
