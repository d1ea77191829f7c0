/*
 * Shows suggested recipients below the inline picker and turns a tapped suggestion into a chip and
 * an invite. The filter searches sourceItems and hands its matches back as visibleItems, which
 * getView draws and replaceItems copies into the adapter. Automatic change notification is off, so
 * replaceItems adds everything and then notifies once.
 */
package com.briroto.android.kit.send.controls;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.briroto.android.api.R;
import com.briroto.android.hal.PhoneUtil;
import com.briroto.android.kit.send.SendUtils;

import java.util.Iterator;
import java.util.List;

class SuggestionAdapter extends ArrayAdapter<SuggestionItem> implements AdapterView.OnItemClickListener
{
    final ContactPickerInline picker;
    /**
     * Full list searched by the filter; setSourceItems swaps it without touching what is shown.
     */
    List<SuggestionItem> sourceItems;
    /**
     * Current filtered list; getView reads positions from here rather than from the adapter's own
     * storage.
     */
    List<SuggestionItem> visibleItems;
    private Filter filter;

    public SuggestionAdapter(ContactPickerInline picker, Context context,
            List<SuggestionItem> contacts) {
        super(context, 0, contacts);

        filter = new SuggestionFilter(this);
        this.picker = picker;
        sourceItems = contacts;
        visibleItems = sourceItems;
        // Stops add and clear from notifying listeners one item at a time.
        setNotifyOnChange(false);

        // Register for item clicks.
        picker.setOnItemClickListener(this);
    }

    public void setSourceItems(List<SuggestionItem> items) {
        sourceItems = items;
    }

    public void replaceItems(List<SuggestionItem> items) {
        if (items != null) {
            clear();
            Iterator<SuggestionItem> iter = items.iterator();
            while (iter.hasNext()) {
                add(iter.next());
            }
            // ArrayAdapter turns notify-on-change back on when notifyDataSetChanged runs, so it is
            // switched off again right after.
            notifyDataSetChanged();
            setNotifyOnChange(false);
        }
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new SuggestionFilter(this);
        }
        return filter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Verify in range.
        SuggestionItem data = null;
        if ((position >= 0) && (position < visibleItems.size()))
        {
            data = visibleItems.get(position);
        }

        // Check if we already have a view -- if so grab the data we had bound
        // to it.
        SuggestionItem oldData = (null == convertView) ? null : (SuggestionItem) convertView
                .getTag(picker.hashId);

        boolean same = ((null != oldData) && (null != data) && oldData.equals(data));

        // A recycled view is reused only if it carries a bound item under the picker's tag key;
        // otherwise a fresh row is inflated.
        boolean inflate = (null == convertView) || (null == oldData);

        if (null != data)
        {
            // Inflate view if needed.
            View view = convertView;

            // Inflate for contact row.
            if (inflate)
            {
                // Inflate view for contact row.
                view = picker.inflater.inflate(R.layout.briroto_contact_picker_item, parent,
                        false);
            }

            // Photo and name are rebound only when the recycled view showed a different item; the
            // detail text is always refreshed.
            if (!same)
            {
                // Grab photo and bind.
                Photo photo = (Photo) view.findViewById(R.id.briroto_photo);
                data.contact.bindPhoto(photo, true);

                // Grab name and assign.
                TextView textName = (TextView) view.findViewById(R.id.briroto_text_name);
                SendUtils.setTextIfChanged(textName, data.contact.getLabel(false));
            }

            // Grab address and assign.
            TextView textAddress = (TextView) view.findViewById(R.id.briroto_text_address);

            // Set the text.
            if (PhoneUtil.isEmpty(data.contact.getDetailText()))
            {
                SendUtils.setTextIfChanged(textAddress, "");
            }
            else
            {
                SendUtils.setTextIfChanged(textAddress, data.contact.getDetailText());
            }

            // Display the text.
            SendUtils
                    .setVisibilityIfChanged(textAddress, (textAddress.getText().toString().trim()
                            .length() > 0) ? View.VISIBLE : View.GONE);

            // Save for final processing.
            convertView = view;
        }

        // Also cache the data on the view.
        View viewFinal = convertView;
        // With no item at this position, the recycled view is tagged with null, or an empty
        // placeholder view is returned.
        if (viewFinal != null)
        {
            viewFinal.setTag(picker.hashId, data);
        }
        else
        {
            viewFinal = new View(getContext());
        }
        // Rows alternate backgrounds: position 0 gets the even background, 1 the odd, 2 the even
        // again.
        int background = (0 == (position % 2)) ? R.drawable.briroto_list_row_even_bg
                : R.drawable.briroto_list_row_odd_bg;
        SendUtils.setBackgroundResourceKeepPadding(viewFinal, background);
        return viewFinal;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        SuggestionItem item = (SuggestionItem) parent.getItemAtPosition(position);
        if (item != null)
        {
            // The chip is inserted first. Then the invite is added and the label recorded in
            // enteredAddresses, which the filter checks to hide suggestions already chosen, before
            // the listener is told.
            picker.insertChip(item);
            picker.ticket.addInvite(item.contact);
            picker.enteredAddresses.add(item.toString());
            picker.recipientListener.onSelectionChanged();
        }
    }

}
