/*
 * A fixed row in the maps screen. Its label comes from the activity's download-maps string and its
 * arrow is always shown. It holds only the activity reference.
 */
package se.pridatra.android.client.activity;

import android.view.View;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;
import se.pridatra.android.client.util.RowItem;
import se.pridatra.android.client.util.ViewHolder;

final class DownloadMapsItem extends RowItem
{
	final MyMapsActivity activity;

    private DownloadMapsItem(MyMapsActivity activity) {
		super();
		this.activity = activity;
	}

	DownloadMapsItem(MyMapsActivity activity, byte dummy) {
		this(activity);
	}

	@Override
	public final void bindViewHolder(ViewHolder holder) {
		holder.text1.setText(activity.getString(R.string.HYBRID_DOWNLOAD_MAPS));
		holder.arrow1.setVisibility(View.VISIBLE);
	}

}
