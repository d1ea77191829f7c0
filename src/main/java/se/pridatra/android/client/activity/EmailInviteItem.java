package se.pridatra.android.client.activity;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

/**
 * The iconRes and titleRes arguments are ignored; the mail icon and title are fixed.
 */
class EmailInviteItem extends InviteItem
{
	final InviteActivity inviteActivity;

	public EmailInviteItem(InviteActivity activity, int iconRes, int titleRes) {
		super(activity, R.drawable.mail_sic, R.string.GENERAL_EMAIL);
		this.inviteActivity = activity;
	}

	@Override
	public final void onSelected() {
		inviteActivity.sendInvite();
	}
}
