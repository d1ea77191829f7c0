package se.pridatra.android.client.activity;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

/**
 * The res1 and res2 arguments are ignored; the mail icon and title are fixed.
 */
class EmailInviteItem extends InviteItem
{
	final InviteActivity activity2;

	public EmailInviteItem(InviteActivity activity, int res1, int res2) {
		super(activity, R.drawable.mail_sic, R.string.GENERAL_EMAIL);
		this.activity2 = activity;
	}

	@Override
	public final void onSelected() {
		activity2.sendInvite();
	}
}
