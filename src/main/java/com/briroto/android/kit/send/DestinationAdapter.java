/*
 * Binds search result items to rows of the search results dialog's list, and acts as that list's
 * click handler. Rows alternate backgrounds and show title, address and an optional distance with
 * bearing. A click flags the selection on the dialog, passes the item to the dialog's listener if
 * one is set, and dismisses the dialog.
 */
package com.briroto.android.kit.send;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.briroto.android.api.R;
import com.briroto.android.hal.PhoneUtil;

import java.util.List;

class DestinationAdapter extends ArrayAdapter<SearchResultItem> implements AdapterView.OnItemClickListener {

    /**
     * Owning dialog; it supplies the layout inflater and receives the selection.
     */
    final SearchResultsDialog dialog;

    /**
     * Registers itself as the list's item click listener, so constructing the adapter also wires
     * up selection.
     */
    public DestinationAdapter(SearchResultsDialog dialog, ListView list, List<SearchResultItem> objects) {
        super(list.getContext(), 0, objects);
        this.dialog = dialog;
        list.setOnItemClickListener(this);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        SearchResultItem item = position >= 0 && position < getCount() ? getItem(position) : null;
        // A new row is inflated when there is nothing to recycle or when the position is out of
        // range.
        if (null == view || null == item) {
            view = dialog.getActivity().getLayoutInflater().inflate(R.layout.briroto_destination_item, parent, false);
        }

        // Alternating colors
        boolean parity = (0 == (position % 2));
        int resId = parity ? R.drawable.briroto_list_row_even_bg : R.drawable.briroto_list_row_odd_bg;
        SendUtils.setBackgroundResourceKeepPadding(view, resId);

        // Set texts
        if (null != item) {
            TextView name = (TextView)view.findViewById(R.id.briroto_text_name);
            TextView address = (TextView)view.findViewById(R.id.briroto_text_address);
            SendUtils.setTextIfChanged(name, PhoneUtil.safeString(item.item.getTitle()));
            SendUtils.setTextIfChanged(address, PhoneUtil.safeString(item.item.getAddress()));
        }

        // Distance
        String distance = null;
        // NaN means no distance is known. The bearing is appended only when a distance exists too.
        if (!Float.isNaN(item.distance)) {
            distance = PhoneUtil.formatDistance(item.distance, SendUtils.usesMetricUnits());
            if (!Float.isNaN(item.bearing)) {
                distance += " " + PhoneUtil.formatBearing(item.bearing, false);
            }
        }
        TextView distanceTv = (TextView)view.findViewById(R.id.briroto_text_distance);
        // The distance view is hidden, not left blank, when there is nothing to show.
        if (!PhoneUtil.isEmpty(distance)) {
            SendUtils.setTextIfChanged(distanceTv, PhoneUtil.safeString(distance));
            SendUtils.setVisibilityIfChanged(distanceTv, View.VISIBLE);
        } else {
            SendUtils.setTextIfChanged(distanceTv, "");
            SendUtils.setVisibilityIfChanged(distanceTv, View.GONE);
        }
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SearchResultItem item = position >= 0 && position < getCount() ? getItem(position) : null;
        if (null != item) {
            dialog.mSelectionMade = true;
            if (null != dialog.mListener) {
                dialog.mListener.onResultSelected(item.item);
            }
        }
        // The dialog closes even for an out-of-range position, without flagging a selection.
        dialog.dismiss();
    }
}
