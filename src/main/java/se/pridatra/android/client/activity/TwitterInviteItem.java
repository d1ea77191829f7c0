package se.pridatra.android.client.activity;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

/**
 * The iconRes and titleRes arguments are ignored; the Twitter icon and title are fixed.
 */
class TwitterInviteItem extends InviteItem
{
	final InviteActivity inviteActivity;

	public TwitterInviteItem(InviteActivity activity, int iconRes, int titleRes) {
		super(activity, R.drawable.twitter_sic, R.string.SOCIALNETWORK_TWITTER);
		this.inviteActivity = activity;
	}

	@Override
	public final void onSelected() {
		inviteActivity.sendInvite();
	}
}
