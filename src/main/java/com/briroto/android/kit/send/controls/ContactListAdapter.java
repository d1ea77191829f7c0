package com.briroto.android.kit.send.controls;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.briroto.android.api.R;
import com.briroto.android.hal.PhoneUtil;
import com.briroto.android.kit.send.HtmlBuilder;
import com.briroto.android.kit.send.Recipient;
import com.briroto.android.kit.send.SendUtils;

import java.util.List;

/** Internal class -- adapter for contact list. */
class ContactListAdapter extends ArrayAdapter<ContactRow>
    implements AdapterView.OnItemClickListener
{
    final ContactPicker picker;
    
    
    public ContactListAdapter(ContactPicker picker, Context context, List<ContactRow> contacts) {
        super(context, 0, contacts);
        
        this.picker = picker;

        // Register for item clicks.
        picker.setOnItemClickListener(this);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Verify in range.
        ContactRow data = null;
        if ((position >= 0) && (position < getCount())) {
            data = getItem(position);
        }

        // Check if we already have a view -- if so grab the data we had bound to it.
        ContactRow oldData = (null == convertView) ? null : (ContactRow)convertView.getTag(picker.hashId);

        // Equal old and new data lets the name and photo binding be skipped for a recycled view.
        boolean same = ((null != oldData) && (null != data) && oldData.equals(data));            
        // A recycled view is reused only when it was tagged with data and is of the same
        // header-or-row layout as the new data.
        boolean inflate = (null == convertView) ||
            (null == oldData) ||
            ((null != data) && (data.isHeader() != oldData.isHeader()));

        // Header rows keep their own background; only contact rows, and the empty fallback view,
        // get the alternating one.
        boolean update = true;
        if (null != data) {
            // Inflate view if needed.
            View view = convertView;
            if (data.isHeader()) {
                // Inflate for header.
                if (inflate) {
                    // Inflate view for header.
                    view = picker.inflater.inflate(R.layout.briroto_contact_picker_header, parent, false);
                }

                // Assign header text.
                if (!same) {
                    TextView textName = (TextView)view.findViewById(R.id.briroto_text);
                    SendUtils.setTextResIfChanged(textName, data.kind);
                }

                // Save for final processing.
                convertView = view;
                update = false;
            } else {                
                boolean isGroupChat = false;

                // Inflate for contact row.
                if (inflate) {
                    // Inflate view for contact row.
                    view = picker.inflater.inflate(R.layout.briroto_contact_picker_item, parent, false);
                }

                // Determine the type of row.
                int eType = data.contact.getType();


                // Group chat means a recipient of type 7 with no address; it is labelled "Briroto
                // Group" instead of its own label.
                if (!same) {
                    // Check if group chat.
                    if (7 == eType &&
                        PhoneUtil.isEmpty(data.contact.getAddress()))
                    {
                        isGroupChat = true;
                    }

                    // Grab photo and bind.
                    Photo photo = (Photo)view.findViewById(R.id.briroto_photo);
                    data.contact.bindPhoto(photo, true);

                    // Grab name and assign.
                    TextView textName = (TextView)view.findViewById(R.id.briroto_text_name);
                    String label = (isGroupChat ? "Briroto Group" : data.contact.getLabel(false));
                    HtmlBuilder builderName = highlight(null, label);
                    SendUtils.setSpannableText(textName, builderName);
                }

                // Grab address and assign.
                TextView textAddress = (TextView)view.findViewById(R.id.briroto_text_address);

                // Grab the checkmark.
                ImageView check = (ImageView)view.findViewById(R.id.briroto_image_check);

                // Set the text for selection.
                if (PhoneUtil.isEmpty(data.contact.getDetailText())) {
                    SendUtils.setTextIfChanged(textAddress, "");
                } else {
                    HtmlBuilder builderAddress = highlight(null, data.contact.getDetailText());
                    SendUtils.setSpannableText(textAddress, builderAddress);
                }

                // Display text if we have it.
                SendUtils.setVisibilityIfChanged(textAddress, (textAddress.getText().toString().trim().length() > 0) ? View.VISIBLE : View.GONE);

                // If selected add check.
                Recipient rec = picker.ticket.findInvite(data.contact);
                if (rec != null) {
                    // Recipients that came from an invite show a locked check, since they cannot
                    // be unchecked.
                    check.setImageResource(rec.isFromInvite() ? R.drawable.briroto_people_picker_check_locked : R.drawable.briroto_people_picker_check_normal);
                    SendUtils.setVisibilityIfChanged(check, View.VISIBLE);
                } else {
                    SendUtils.setVisibilityIfChanged(check, View.GONE);                    
                }

                // Save for final processing.
                convertView = view;
            }
        }
        
        // Also cache the data on the view.
        View viewFinal = convertView;
        // An out-of-range position leaves convertView null, so an empty placeholder view is
        // returned and never tagged.
        if (viewFinal != null) {
            viewFinal.setTag(picker.hashId, data);
        } else {
            viewFinal = new View(getContext());
        }
        
        if (update) {
            // Even positions get one background and odd positions the other, e.g. 0 even, 1 odd, 2
            // even.
            int background = (0 == (position % 2)) ? R.drawable.briroto_list_row_even_bg : R.drawable.briroto_list_row_odd_bg;
            SendUtils.setBackgroundResourceKeepPadding(viewFinal, background);
        }
        return viewFinal;
    }

    /** Builds the text with the parts matching the current query highlighted. */
    private HtmlBuilder highlight(String prefix, String text) {
        HtmlBuilder builder = new HtmlBuilder();
        if (!PhoneUtil.isEmpty(prefix)) {
            builder.openBold().appendText(prefix + ": ").closeBold();
        }
        // With no query the text is appended unhighlighted and the digit scan is skipped.
        if (picker.query == null) {
            builder.appendText(text);
        } else {
            boolean[] matches = new boolean[text.length()];
            HtmlBuilder.markMatches(text, matches, picker.query, ContactPicker.MATCH_MODE);
            String lower = text.toLowerCase();
            if (picker.matchDigits) {
                // Match the typed digits, ignoring phone number separators.
                int digitCount = picker.digits.length();
                int textLength = lower.length();
                // A match needs at least digitCount characters left, so starts past textLength -
                // digitCount are not tried.
                int last = textLength - digitCount;
                int pos = 0;
                while (pos <= last) {
                    char c = lower.charAt(pos);
                    // A match never begins on a separator; separators are only skipped between
                    // digits.
                    if ('-' != c && '.' != c && ' ' != c && '(' != c && ')' != c) {
                        char digit = picker.digits.charAt(0);
                        int matched = 0;
                        int end = pos;
                        while (matched < digitCount && end < textLength && c == digit) {
                            matched++;
                            if (matched < digitCount) {
                                digit = picker.digits.charAt(matched);
                                end++;
                                if (end < textLength) {
                                    c = lower.charAt(end);
                                    // Skip separators.
                                    while (('-' == c || '.' == c || ' ' == c || '(' == c || ')' == c)
                                            && end + 1 < textLength) {
                                        end++;
                                        c = lower.charAt(end);
                                    }
                                }
                            }
                        }
                        if (matched >= digitCount) {
                            // Marks every character from the match start through end, separators
                            // included, e.g. "555-1234" for typed "5551234".
                            for (; pos <= end; pos++) {
                                matches[pos] = true;
                            }
                            pos = end + 1;
                            continue;
                        }
                        pos++;
                        continue;
                    }
                    pos++;
                }
            }
            builder.applyHighlight(text, matches);
        }
        return builder;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Start with nothing.
        ContactRow data = null;

        // Verify in range.
        if ((position >= 0) && (position < getCount())) {
            data = getItem(position);
        }
        
        // Toggle contact.
        if ((null != data) && (null != data.contact) && (picker.ticket != null)) {
            toggleContact(data.contact);
        }        
    }

    private void toggleContact(final Recipient contact) {
        Recipient old;

        int eType = contact.getType();

        // Type 8 is looked up by type, so a different contact of that type is found as the
        // existing one.
        if (8 == eType) {
            // Only one recipient of this type is kept, so look it up by type.
            old = picker.ticket.findInviteByType(eType);

        } else {
            old = picker.ticket.findInvite(contact);
        }

        // Remove from list if found.
        boolean add = true;

        // Found existing contact?
        if (old != null) {
            // Recipients that came from an invite cannot be unchecked.
            if (old.isFromInvite()) {
                /* Disable uncheck */
                add = false;
            } else {
                /* Remove contact */
                picker.ticket.removeInvite(old);
                if (picker.changeListener != null) {
                    picker.changeListener.onRecipientRemoved(picker.ticket, old);
                }

                /*
                 * For the single-per-type recipient, a different contact replaces
                 * the removed one. Otherwise, we're done.
                 */
                if ((8 != eType) || (old.isSameRecipient(contact))) {
                    add = false;
                }
            }
        }

        // Add to list if no invite.
        if (add) {
            picker.ticket.addInvite(contact);
            if (picker.changeListener != null) {
                picker.changeListener.onRecipientAdded(picker.ticket, contact);
            }
        }

    }    
}
