/*
 * A row for one stored map route that shows the route id and, when known, its size. In the
 * activity's managed mode the row stops being selectable and shows a button that deletes the route
 * after a yes/no dialog.
 */
package se.pridatra.android.client.activity;

import android.content.DialogInterface;
import android.view.View;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;
import se.pridatra.android.client.util.ClientUtils;
import se.pridatra.android.client.util.RowItem;
import se.pridatra.android.client.util.ViewHolder;
import se.pridatra.model.Trip;
import se.pridatra.util.Utils;

final class MyMapItem extends RowItem
{
	final MyMapsActivity activity;

	Trip route;

	private String subtitle;

	public MyMapItem(MyMapsActivity activity) {
		super();
		this.activity = activity;
	}

	public MyMapItem(MyMapsActivity activity, Trip route) {
		super();
		this.activity = activity;
		this.route = route;
		final long totalLength = route.getTotalLength();
		// The size is shown only when the state is above zero and the length is not -1; otherwise
		// subtitle stays null and the second text line is left empty.
		if ((route.getState() > 0) && (totalLength != -1)) {
			subtitle = ClientUtils.formatBytesAuto(activity, totalLength);
		}
	}

	public final Trip getRoute() {
		return route;
	}

	@Override
	public final void bindViewHolder(ViewHolder holder) {
		holder.text1.setText(route.getId());
		holder.text2.setText(subtitle);
		// Managed mode hides the image and shows the button layout, whose click opens a
		// confirmation dialog; only the yes button deletes this route through the activity's
		// helper.
		if (activity.isInManagedMode) {
			if (holder.image1 != null)
				holder.image1.setVisibility(View.GONE);
			if (holder.buttonLayout != null) {
				holder.buttonLayout.setVisibility(View.VISIBLE);
				holder.buttonLayout.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						activity.showChoiceDialog(null, Utils.formatMessage(905, MyMapItem.this.toString()), R.string.BUTTON_NO, null, R.string.BUTTON_YES, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								activity.hybridHelper.deleteMap(MyMapItem.this.route);
							}
						}).show();

					}
				});
			}
		} else {
			holder.arrow1.setVisibility(View.GONE);
		}
	}

	/**
	 * Rows cannot be selected in managed mode, so only the delete button reacts there.
	 */
	@Override
	public final boolean isEnabled() {
		return !activity.isInManagedMode;
	}

	@Override
	public final String toString() {
		return route.getId();
	}

}
