package se.pridatra.android.client.activity;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

/**
 * The res1 and res2 arguments are ignored; the Twitter icon and title are fixed.
 */
class TwitterInviteItem extends InviteItem
{
	final InviteActivity activity5;

	public TwitterInviteItem(InviteActivity activity, int res1, int res2) {
		super(activity, R.drawable.twitter_sic, R.string.SOCIALNETWORK_TWITTER);
		this.activity5 = activity;
	}

	@Override
	public final void onSelected() {
		activity5.sendInvite();
	}
}
