package se.pridatra.android.client.activity;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

/**
 * The res1 and res2 arguments are ignored; the icon and title are always the Facebook ones.
 */
class FacebookInviteItem extends InviteItem
{
	final InviteActivity activity3;

	public FacebookInviteItem(InviteActivity activity, int res1, int res2) {
		super(activity, R.drawable.facebook_sic, R.string.SOCIALNETWORK_FACEBOOK);
		this.activity3 = activity;
	}

	@Override
	public final void onSelected() {
		activity3.sendInvite();
	}
}
