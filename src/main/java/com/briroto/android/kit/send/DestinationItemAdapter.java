/*
 * Binds the fragment's combined list to rows and passes taps to the fragment. Headers and entries
 * use different layouts, and a recycled row is inflated again when its kind differs. A tag under
 * fragment.tagKey records the item a row last showed, so unchanged name and address highlighting
 * is not rebuilt. Entry rows show a check mark for the selected item or any item at the
 * destination's coordinates, busy while geocoding, plus distance and bearing.
 */
package com.briroto.android.kit.send;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.briroto.android.api.R;
import com.briroto.android.controls.BusyImage;
import com.briroto.android.hal.PhoneUtil;

import java.util.List;

class DestinationItemAdapter extends ArrayAdapter<DestinationItem>
		implements AdapterView.OnItemClickListener {
	/**
	 * Supplies the selection, search text, geocoding flag and tag key read while drawing rows.
	 */
	final DestinationFragment fragment;

	public DestinationItemAdapter(DestinationFragment fragment, ListView listView, List destinationItems) {
		super(fragment.getActivity(), 0, destinationItems);

		this.fragment = fragment;
		// Each rebuilt adapter takes over the list's click handling from the one before.
		listView.setOnItemClickListener(this);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Positions outside the range map to a null item.
		DestinationItem item = (position < 0) || (position >= getCount()) ? null : getItem(position);
		Object itemTag = (null == convertView) ? null : convertView.getTag(fragment.tagKey);
		// Reuse skips only the name and address text; the check mark, background and distance are
		// refreshed each time, as they change with selection and location.
		boolean reuse = (null != itemTag) && itemTag.equals(item);
		boolean tagIsHeader = (itemTag instanceof HeaderItem);
		boolean itemIsHeader = (item instanceof HeaderItem);

		// An untagged recycled row counts as a non-header, so a header needs a freshly inflated
		// row.
		if ((null == convertView) || (tagIsHeader != itemIsHeader)) {
			convertView = fragment.getActivity().getLayoutInflater().inflate(
					itemIsHeader ? R.layout.briroto_destination_header : R.layout.briroto_destination_item, parent, false);
		}

		convertView.setTag(fragment.tagKey, item);

		if (!itemIsHeader) {
			// Parity counts headers too, e.g. the first entry after a header at position 0 sits at
			// 1 and gets the odd background.
			boolean evenPosition = ((position % 2) == 0);
			SendUtils.setBackgroundResourceKeepPadding(convertView, evenPosition ? R.drawable.briroto_list_row_even_bg : R.drawable.briroto_list_row_odd_bg);

			boolean checked = (item == fragment.selectedItem);
			if (!checked && (item != null)) {
				ShareRequest request = fragment.getG().getTicketBuilder();
				if ((null != request) && (null != request.destination) && request.destination.hasLocation()) {
					// Exact coordinate equality, so another item object at the destination's
					// point, such as one rebuilt by a new search, still shows as checked.
					checked = (request.destination.latitude == item.getLatitude()) && (request.destination.longitude == item.getLongitude());
				}
			}

			BusyImage checkedIcon = (BusyImage) convertView.findViewById(R.id.briroto_image_checked);
			// Busy only while checked and geocoding; otherwise a busy icon goes back to the normal
			// check image.
			if (checked) {
				if (fragment.geocoding && !checkedIcon.isBusy()) {
					checkedIcon.setBusy();
				} else if (!fragment.geocoding && checkedIcon.isBusy()) {
					checkedIcon.setImageResource(R.drawable.briroto_people_picker_check_normal);
				}
			} else if (checkedIcon.isBusy()) {
				checkedIcon.setImageResource(R.drawable.briroto_people_picker_check_normal);
			}

			SendUtils.setVisibilityIfChanged(checkedIcon,
					checked ? View.VISIBLE : View.GONE);
		}

		if (null != item) {
			if (itemIsHeader) {
				SendUtils.setTextIfChanged((TextView) convertView.findViewById(R.id.briroto_text), item.getName());
			} else {
				if (!reuse) {
					TextView name = (TextView) convertView.findViewById(R.id.briroto_text_name);
					TextView address = (TextView) convertView.findViewById(R.id.briroto_text_address);
					boolean[] flags;

					String text = item.getName();
					if (!PhoneUtil.isEmpty(text)) {
						flags = new boolean[text.length()];
						// markMatches sets one flag per character of the text that matches the
						// search text, and applyHighlight turns those flags into styled text.
						HtmlBuilder.markMatches(text, flags, fragment.searchText, DestinationFragment.SEPARATORS);
						SendUtils.setSpannableText(name, new HtmlBuilder().applyHighlight(text, flags));
						SendUtils.setVisibilityIfChanged(name, View.VISIBLE);
					} else {
						SendUtils.setTextIfChanged(name, "");
						SendUtils.setVisibilityIfChanged(name, View.GONE);
					}

					text = item.getExtraInfo();
					if (!PhoneUtil.isEmpty(text)) {
						flags = new boolean[text.length()];
						HtmlBuilder.markMatches(text, flags, fragment.searchText, DestinationFragment.SEPARATORS);
						SendUtils.setSpannableText(address, new HtmlBuilder().applyHighlight(text, flags));
						SendUtils.setVisibilityIfChanged(address, View.VISIBLE);
					} else {
						SendUtils.setTextIfChanged(address, "");
						SendUtils.setVisibilityIfChanged(address, View.GONE);
					}
				}

				String distance = null;
				// NaN means no distance was computed; the bearing is appended only when it is also
				// set.
				if (!Float.isNaN(item.distance)) {
					distance = PhoneUtil.formatDistance(item.distance, SendUtils.usesMetricUnits());
					if (!Float.isNaN(item.bearing)) {
						distance += " " + PhoneUtil.formatBearing(item.bearing, false);
					}
				}

				TextView distanceView = ((TextView) convertView.findViewById(R.id.briroto_text_distance));
				if (!PhoneUtil.isEmpty(distance)) {
					SendUtils.setTextIfChanged(distanceView, PhoneUtil.safeString(distance));
					SendUtils.setVisibilityIfChanged(distanceView, View.VISIBLE);
				} else {
					SendUtils.setTextIfChanged(distanceView, "");
					SendUtils.setVisibilityIfChanged(distanceView, View.GONE);
				}
			}
		}

		return convertView;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// Header taps are ignored; other taps select the item and may close the screen through a
		// back press.
		DestinationItem item = (position < 0) || (position >= getCount()) ? null : getItem(position);

		if (!(item instanceof HeaderItem)) {
			fragment.selectItem(item);

			// dismiss fragment immediately if/when indicated in destination item selected
			if (item.dismissOnSelect) {
				fragment.getActivity().onBackPressed();
			}
		}
	}
}
