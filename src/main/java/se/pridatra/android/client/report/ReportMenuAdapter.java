/*
 * Presents AbstractReportMenuItem objects in a list or grid view, one inflated row with an icon
 * and a label per item. Items are appended through add to a synchronized list. getView reuses
 * recycled rows through a ViewHolder kept in the view tag and, inside a GridView, alternates
 * backgrounds by position.
 */
package se.pridatra.android.client.report;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

public final class ReportMenuAdapter extends BaseAdapter {

	private List items;
	private int layoutResId;
	private LayoutInflater inflater;

	/**
	 * The adapter does not call notifyDataSetChanged here, so an attached view shows the new item
	 * only after a refresh.
	 */
	public final synchronized void add(AbstractReportMenuItem item) {
		this.items.add(item);
	}

	public ReportMenuAdapter(Context context, int layoutResId) {
		this.inflater = LayoutInflater.from(context);
		this.layoutResId = R.layout.list_item_report_menu;
		this.items = Collections.synchronizedList(new ArrayList());
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return itemAt(position);
	}

	private synchronized AbstractReportMenuItem itemAt(int position) {
		return (AbstractReportMenuItem) this.items.get(position);
	}

	@Override
	public long getItemId(int position) {
		AbstractReportMenuItem item = (AbstractReportMenuItem) this.items.get(position);
		// A null item falls back to its position as the id.
		return item != null ? item.getId() : position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AbstractReportMenuItem item = itemAt(position);

		View view = convertView;
		ViewHolder holder;
		if (view == null) {
			view = this.inflater.inflate(layoutResId, null);
			holder = new ViewHolder();
			holder.icon = (ImageView) view.findViewById(R.id.image1);
			holder.label = (TextView) view.findViewById(R.id.text1);
			view.setTag(holder);
		} else {
			// A recycled row already carries the holder set through setTag when it was first
			// inflated.
			holder = (ViewHolder) view.getTag();
		}

		if (parent instanceof GridView) {
			// Positions 0, 2, 4 get grid_bg_right and positions 1, 3, 5 get grid_bg_left.
			if (position % 2 == 0) {
				view.setBackgroundResource(R.drawable.grid_bg_right);
			} else {
				view.setBackgroundResource(R.drawable.grid_bg_left);
			}
		}
		// Set the image
		if (holder.icon != null) {
			item.bindIcon(holder.icon);
		}
		// Set the label
		String text = item.getLabel();
		if (holder.label != null) {
			// A null label is shown as empty text.
			holder.label.setText(text != null ? text : "");
		}
		return view;
	}
}
