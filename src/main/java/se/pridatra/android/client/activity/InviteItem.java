/*
 * Base row for invite choices. Subclasses pass icon and string resource ids, getTitle resolves the
 * string through the activity on each call, and onSelected holds the subclass's action.
 */
package se.pridatra.android.client.activity;

import android.widget.ImageView;

import se.pridatra.android.client.util.RowItem;

abstract class InviteItem extends RowItem
{
	final InviteActivity activity;

    private int iconRes;

    private int titleRes;

	public InviteItem(InviteActivity activity, int iconRes, int titleRes) {
		super();
		this.activity = activity;
		this.iconRes = iconRes;
		this.titleRes = titleRes;
	}

	@Override
	public final String getTitle() {
		return activity.getString(titleRes);
	}

	@Override
	public final void bindImage(ImageView image) {
		image.setImageResource(iconRes);
	}

	public abstract void onSelected();
}
