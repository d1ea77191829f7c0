/*
 * Renders each recipient in the ticket's invite list as a row with photo, label, address detail
 * and a delete button, on alternating row backgrounds. A delete click goes to a new RemoveListener
 * bound to the fragment and that row's recipient, which removes the invite and then refreshes this
 * adapter and the tray through the fragment.
 */
package com.briroto.android.kit.send;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.briroto.android.api.R;
import com.briroto.android.kit.send.controls.Photo;

import java.util.List;

class RecipientAdapter extends ArrayAdapter<Recipient> {
    final RecipientsFragment fragment;

    public RecipientAdapter(final RecipientsFragment fragment, final Context context, final List<Recipient> elements) {
        super(context, 0, elements);
        this.fragment = fragment;
    }

    @Override
    public View getView(final int itemPosition, final View convertView, final ViewGroup parent) {
        Recipient item = null;
        // An out-of-range position leaves item null, so only the background is set and a recycled
        // view keeps its old content.
        if (itemPosition >= 0 && itemPosition < getCount()) {
            item = getItem(itemPosition);
        }

        View view = convertView;
        if (null == view) {
            view = this.fragment.getActivity().getLayoutInflater().inflate(R.layout.briroto_contact_added_item, parent, false);
        }

        final boolean even = 0 == itemPosition % 2;
        SendUtils.setBackgroundResourceKeepPadding(view, even ? R.drawable.briroto_list_row_even_bg : R.drawable.briroto_list_row_odd_bg);

        if (null != item) {
            final Photo photo = (Photo) view.findViewById(R.id.briroto_photo);
            item.bindPhoto(photo, true);

            final TextView label = (TextView) view.findViewById(R.id.briroto_text_name);
            final TextView detail = (TextView) view.findViewById(R.id.briroto_text_address);
            final String labelText = item.getLabel(false);
            final String detailText = item.getDetailText();
            SendUtils.setTextIfChanged(label, labelText);
            SendUtils.setTextIfChanged(detail, detailText);
            // Visibility comes from the text actually shown after setTextIfChanged, so a null or
            // whitespace-only detail hides the address line.
            SendUtils.setVisibilityIfChanged(detail, detail.getText().toString().trim().length() > 0 ? View.VISIBLE : View.GONE);

            final ImageButton deleteButton = (ImageButton) view.findViewById(R.id.briroto_button_delete);
            // Recipients that came from an existing invite get a lock icon and a disabled button;
            // all others get the remove icon.
            deleteButton.setImageResource(item.isFromInvite() ? R.drawable.briroto_x_icon_lock : R.drawable.briroto_button_magenta_mini_remove);
            deleteButton.setEnabled(!item.isFromInvite());

            // A new listener on each bind, because a recycled view would otherwise keep the
            // recipient of the row it showed before.
            view.findViewById(R.id.briroto_button_delete).setOnClickListener(new RemoveListener(this.fragment, item));
        }

        return view;
    }
}
