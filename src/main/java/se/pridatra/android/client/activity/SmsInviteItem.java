package se.pridatra.android.client.activity;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

/**
 * The iconRes and titleRes arguments are ignored; the SMS icon and title are fixed.
 */
class SmsInviteItem extends InviteItem
{
	final InviteActivity inviteActivity;

	public SmsInviteItem(InviteActivity activity, int iconRes, int titleRes) {
		super(activity, R.drawable.sms_sic, R.string.SOCIALNETWORK_SMS);
		this.inviteActivity = activity;
	}

	@Override
	public final void onSelected() {
		inviteActivity.sendInvite();
	}
}
