/*
 * A checkable row for one route. The checked field, not the recycled checkbox, holds the
 * selection, and each toggle marks the route active or pending and then refreshes the activity's
 * storage label.
 */
package se.pridatra.android.client.activity;

import android.widget.CompoundButton;

import se.pridatra.android.client.util.ClientUtils;
import se.pridatra.android.client.util.RowItem;
import se.pridatra.android.client.util.ViewHolder;
import se.pridatra.model.Trip;

final class MyMapSelectItem extends RowItem
{
	final MyMapsSelectActivity activity;

	Trip route;

	private String subtitle;

	private CompoundButton.OnCheckedChangeListener listener;

	boolean checked;

	public MyMapSelectItem(MyMapsSelectActivity activity, Trip route) {
		super();
		this.activity = activity;
		this.route = route;
		final long progress = route.getProgress();
		if ((route.getState() > 0) && (progress != -1)) {
			subtitle = ClientUtils.formatBytesAuto(activity, progress);
		}
		// Each item creates its own listener, so a toggle updates this item's route even after the
		// checkbox has served other rows.
		listener = new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				checked = isChecked;
				if (isChecked) {
					MyMapSelectItem.this.route.setActive();
				} else {
					MyMapSelectItem.this.route.setPending();
				}
				MyMapSelectItem.this.activity.updateStorageLabel();
			}
		};
	}

	@Override
	public final void bindViewHolder(ViewHolder holder) {
		holder.text1.setText(route.getId());
		holder.text2.setText(subtitle);
		// The listener is attached before setChecked, so a callback fired while the state is
		// restored reaches this item and not the row's previous owner.
		holder.checkBox1.setOnCheckedChangeListener(listener);
		holder.checkBox1.setChecked(checked);
	}

	public final boolean isChecked() {
		return checked;
	}

}
