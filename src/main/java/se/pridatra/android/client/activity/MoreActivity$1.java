package se.pridatra.android.client.activity;

import android.os.Handler;
import android.os.Message;

/**
 * Handler that closes the loading dialog shown in onResume once the hybrid map is ready.
 */
final class MoreActivity$1 extends Handler
{
	final MoreActivity activity;
	MoreActivity$1(MoreActivity activity)
	{
		super();
		this.activity = activity;
	}
	@Override
	public final void handleMessage(Message msg)
	{
		// message 6 from the hybrid map closes the loading dialog
		if (msg.what == 6)
		{
			// The dialog is only created when the map was not ready on resume, so it can be null.
			if (activity.loadingDialog != null)
				activity.loadingDialog.dismiss();
		}
	}
}
