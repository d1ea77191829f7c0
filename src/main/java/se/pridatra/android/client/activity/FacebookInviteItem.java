package se.pridatra.android.client.activity;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

/**
 * The iconRes and titleRes arguments are ignored; the icon and title are always the Facebook ones.
 */
class FacebookInviteItem extends InviteItem
{
	final InviteActivity inviteActivity;

	public FacebookInviteItem(InviteActivity activity, int iconRes, int titleRes) {
		super(activity, R.drawable.facebook_sic, R.string.SOCIALNETWORK_FACEBOOK);
		this.inviteActivity = activity;
	}

	@Override
	public final void onSelected() {
		inviteActivity.sendInvite();
	}
}
