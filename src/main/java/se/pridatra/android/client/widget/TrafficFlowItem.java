/*
 * A list row for one traffic message, with its description as title and its distance text as
 * subtitle. Rows sort by the message's start position. Messages of kind 9 show a speed-sign bitmap
 * that is generated once per item and then reused; all other kinds use an event icon resource.
 */
package se.pridatra.android.client.widget;

import android.widget.ImageView;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.opengl.GLEngine;
import se.pridatra.android.client.util.ClientUtils;
import se.pridatra.android.client.util.RecyclableBitmap;
import se.pridatra.android.client.util.RowItem;
import se.pridatra.tiles.TrafficMessage;

public final class TrafficFlowItem extends RowItem implements Comparable<Object> {

	private TrafficMessage segment;

	public TrafficFlowItem(TrafficMessage segment) {
		this.segment = segment;
	}

	public final TrafficMessage getSegment() {
		return segment;
	}

	private RecyclableBitmap cachedIcon = null;

	@Override
	public final int compareTo(Object obj) {
		// The cast throws ClassCastException if the object is not a TrafficFlowItem.
		TrafficFlowItem item = (TrafficFlowItem)obj;
		// Returns 0 when the start positions are equal.
		return (segment.startPos < item.segment.startPos) ? -1 : ((segment.startPos > item.segment.startPos) ? 1 : 0);
	}

	@Override
	public final void bindImage(ImageView view) {
		if (segment.kind == 9) {
			if (cachedIcon == null) {
				// An importance above 2 selects the high-speed border; when the message has no
				// text info the sign gets an empty label.
				int signBorder = (segment.importance > 2) ? R.drawable.traffic_flow_speed_high_tr : R.drawable.traffic_flow_speed_medium_tr;
				String speedStr = (segment.textInfo != null) ? segment.textInfo.getText() : "";
				cachedIcon = GLEngine.createSpeedSignBitmap(speedStr, segment.importance, signBorder);
			}
			view.setImageBitmap(cachedIcon.getBitmap());
		} else {
			view.setImageResource(ClientUtils.getEventIconRes(segment));
		}
	}

	@Override
	public final String getTitle() {
		return segment.getDescription();
	}

	@Override
	public final String getSubtitle() {
		return segment.getDistanceText();
	}

}
