/*
 * Filters suggestions for the inline picker on each text change. performFiltering lists a
 * suggestion for the raw typed text first, then each source item whose label starts with the typed
 * text, skipping anything already entered. publishResults makes that list the adapter's visible
 * items. Empty input yields no values, which leaves the shown list unchanged.
 */
package com.briroto.android.kit.send.controls;

import android.text.TextUtils;
import android.widget.Filter;

import com.briroto.android.kit.send.Recipient;
import com.briroto.android.kit.send.RecipientKind;
import com.briroto.android.net.InviteRecord;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

class SuggestionFilter extends Filter
{
    final SuggestionAdapter adapter;

    SuggestionFilter(SuggestionAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint)
    {
        FilterResults ret = new FilterResults();

        if (!TextUtils.isEmpty(constraint)) {
            List<SuggestionItem> matches = new LinkedList<SuggestionItem>();

            SuggestionItem typed = buildTypedItem(constraint.toString());
            // The typed suggestion is offered only when its address type is not 0 and it has not
            // been entered yet.
            if(typed != null && !isAlreadyAdded(typed) && typed.contact.getType() != 0)
            {
                matches.add(typed);
            }

            // Both sides are lowercased with the picker's locale, so "an" matches "Ann" and
            // "Andrew" but not "Joan".
            final String filterString = constraint.toString().toLowerCase(adapter.picker.getResources()
                    .getConfiguration().locale);

            String itemString;
            Iterator<SuggestionItem> iter = adapter.sourceItems.iterator();
            while (iter.hasNext())
            {
                SuggestionItem item = iter.next();
                itemString = item.contact.getLabel(true);
                if (itemString != null &&
                    (itemString.toLowerCase(adapter.picker.getResources()
                        .getConfiguration().locale)
                        .startsWith(filterString)) &&
                    !isAlreadyAdded(item))
                {
                    matches.add(item);
                }
            }
            ret.values = matches;
            ret.count = 1;
        }
        return ret;
    }

    private SuggestionItem buildTypedItem(String typed) {
        // The typed text serves as both text fields of the record, with its type derived from the
        // text itself, and the recipient is marked as manually typed.
        Recipient temp = new Recipient(true, new InviteRecord(InviteRecord.typeFromAddress(typed), typed, typed), false);
        temp.setKind(RecipientKind.MANUALLY_TYPED);
        return new SuggestionItem(temp, null);
    }

    private boolean isAlreadyAdded(SuggestionItem item) {
        // Items are compared by their label string, the same text that onItemClick stores.
        return adapter.picker.enteredAddresses.contains(item.toString());
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results)
    {
        if (results.values != null) {
            adapter.visibleItems = (List<SuggestionItem>) results.values;
            adapter.replaceItems(adapter.visibleItems);
        }
    }
}
