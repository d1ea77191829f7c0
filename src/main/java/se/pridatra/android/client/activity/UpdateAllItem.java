/*
 * A fixed row in the maps screen. Its label comes from the activity's update-all string and its
 * arrow is always shown. Like the download row, it holds only the activity reference.
 */
package se.pridatra.android.client.activity;

import android.view.View;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;
import se.pridatra.android.client.util.RowItem;
import se.pridatra.android.client.util.ViewHolder;

final class UpdateAllItem extends RowItem
{
	final MyMapsActivity activity;

	private UpdateAllItem(MyMapsActivity activity) {
		super();
		this.activity = activity;
	}

	UpdateAllItem(MyMapsActivity activity, byte dummy) {
		this(activity);
	}

	@Override
	public final void bindViewHolder(ViewHolder holder) {
		holder.text1.setText(activity.getString(R.string.HYBRID_UPDATE_ALL));
		holder.arrow1.setVisibility(View.VISIBLE);
	}

}
