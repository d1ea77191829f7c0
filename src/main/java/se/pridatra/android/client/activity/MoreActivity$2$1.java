package se.pridatra.android.client.activity;

import android.content.DialogInterface;

import se.pridatra.model.ServiceInfo;

/**
 * OK button of the confirmation dialog; runs the service only after the user agrees.
 */
final class MoreActivity$2$1 implements DialogInterface.OnClickListener
{
	final MoreActivity$2 outer;
	final ServiceInfo service;
	MoreActivity$2$1(MoreActivity$2 outer, ServiceInfo service)
	{
		this.outer = outer;
		this.service = service;
	}

	public final void onClick(DialogInterface dialog, int which)
	{
		// Passes through the outer listener's activity to run the chosen service.
		MoreActivity.runService(outer.activity, service);
	}
}
