/*
 * Renders each message string as a list row with alternating even and odd backgrounds,
 * highlighting the characters that match the owning MessageFragment's current filter. The fragment
 * supplies both the layout inflater, through its activity, and the filter, so rows always draw
 * against whatever filter the fragment's updateMessages last stored.
 */
package com.briroto.android.kit.send;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.briroto.android.api.R;
import com.briroto.android.hal.PhoneUtil;

import java.util.List;

class MessageAdapter extends ArrayAdapter<String> {
    final MessageFragment fragment;

    public MessageAdapter(final MessageFragment fragment, final Context context, final List<String> elements) {
        super(context, 0, elements);
        this.fragment = fragment;
    }

    @Override
    public View getView(final int itemPosition, final View convertView, final ViewGroup parent) {
        // An out-of-range position leaves message null, so the row gets no highlight and null goes
        // to setTextIfChanged.
        String message = null;
        if (itemPosition >= 0 && itemPosition < getCount()) {
            message = getItem(itemPosition);
        }

        View view = convertView;
        if (null == view) {
            view = this.fragment.getActivity().getLayoutInflater().inflate(R.layout.briroto_message_item, parent, false);
        }

        // Position parity picks the stripe: row 0 is even, row 1 odd, row 2 even again.
        final boolean even = 0 == itemPosition % 2;
        SendUtils.setBackgroundResourceKeepPadding(view, even ? R.drawable.briroto_list_row_even_bg : R.drawable.briroto_list_row_odd_bg);

        // Highlighting needs both a non-blank filter and a non-blank message; markMatches sets one
        // flag per character of message, and applyHighlight turns the flagged characters into
        // spans.
        if (!PhoneUtil.isBlank(this.fragment.filter) && !PhoneUtil.isBlank(message)) {
            final boolean[] matchedCharacters = new boolean[message.length()];
            HtmlBuilder.markMatches(message, matchedCharacters, this.fragment.filter, MessageFragment.DELIMITERS);

            final TextView messageTextView = (TextView) view.findViewById(R.id.briroto_text);
            SendUtils.setSpannableText(messageTextView, new HtmlBuilder().applyHighlight(message, matchedCharacters));
        } else {
            final TextView messageTextView = (TextView) view.findViewById(R.id.briroto_text);
            SendUtils.setTextIfChanged(messageTextView, message);
        }

        return view;
    }
}
