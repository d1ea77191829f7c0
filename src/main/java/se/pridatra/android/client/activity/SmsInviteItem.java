package se.pridatra.android.client.activity;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

/**
 * The res1 and res2 arguments are ignored; the SMS icon and title are fixed.
 */
class SmsInviteItem extends InviteItem
{
	final InviteActivity activity4;

	public SmsInviteItem(InviteActivity activity, int res1, int res2) {
		super(activity, R.drawable.sms_sic, R.string.SOCIALNETWORK_SMS);
		this.activity4 = activity;
	}

	@Override
	public final void onSelected() {
		activity4.sendInvite();
	}
}
