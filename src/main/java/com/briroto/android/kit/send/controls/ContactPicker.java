package com.briroto.android.kit.send.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ListView;

import com.briroto.android.api.BrirotoClient;
import com.briroto.android.api.EventListener;
import com.briroto.android.hal.PhoneUtil;
import com.briroto.android.kit.send.HtmlBuilder;
import com.briroto.android.kit.send.Recipient;
import com.briroto.android.kit.send.RecipientKind;
import com.briroto.android.kit.send.SendController;
import com.briroto.android.kit.send.ShareRequest;
import com.briroto.android.net.AddressInfo;
import com.briroto.android.net.Contact;
import com.briroto.android.net.GroupList;

import java.util.LinkedList;
import java.util.List;

/**
 * List of the contacts' addresses to pick recipients from, filtered by the typed text: a tap adds
 * the address to the ticket builder or takes it out again (ContactListAdapter). Typed digits also
 * match phone numbers written with separators.
 */
public class ContactPicker extends ListView implements EventListener
{
    /**
     * Word boundaries for matching the typed text against names and addresses.
     */
    static final char[] MATCH_MODE = { ' ', '-', '.', '@', '(', ')' };

    LayoutInflater inflater = null;
    /**
     * Key under which each row keeps the data it shows.
     */
    int hashId = hashCode();
    ShareRequest ticket = null;
    RecipientChangeListener changeListener = null;
    /**
     * Lowercased filter text, or null for none; digits holds its digits when it looks like a
     * phone number.
     */
    String query = null;
    boolean matchDigits = false;
    String digits = "";

    private ContactFilter filter = new AcceptAllContactFilter(this);
    private GroupList groupList = null;
    private ContactListAdapter adapter;

    public ContactPicker(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        adapter = new ContactListAdapter(this, context, new LinkedList<ContactRow>());
        setAdapter(adapter);
    }

    public void setTicketBuilder(ShareRequest ticket)
    {
        this.ticket = ticket;
    }

    public void setListener(RecipientChangeListener listener)
    {
        changeListener = listener;
    }

    /**
     * Shows the contacts matching the text; null or blank shows them all. The contacts are read
     * once, on the first call.
     */
    public void setFilter(String text)
    {
        query = PhoneUtil.isBlank(text) ? null : text.trim().toLowerCase();
        digits = "";
        matchDigits = false;
        if (null != query)
        {
            StringBuilder sb = new StringBuilder();
            boolean phoneLike = true;
            for (char c : query.toCharArray())
            {
                if (Character.isDigit(c))
                    sb.append(c);
                else if (("+-. ()".indexOf(c)) < 0)
                    phoneLike = false;
            }
            digits = sb.toString();
            matchDigits = phoneLike && (digits.length() > 0);
        }

        if (null == groupList)
        {
            groupList = SendController.getInstance(null).getTracker().createRequest(null, 3);
            groupList.addListener(this);
        }
        refreshRows();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        if (null != groupList)
        {
            groupList.removeListener(this);
            SendController.getInstance(null).getTracker().abortRequest(groupList);
            groupList = null;
        }
        super.onDetachedFromWindow();
    }

    /**
     * Refreshes the rows when the contact list reports new contents.
     */
    @Override
    public void onEvent(BrirotoClient source, int type, int mask, Object result)
    {
        if ((65539 == type) && ((mask & 1) != 0))
        {
            refreshRows();
        }
    }

    private void refreshRows()
    {
        List<ContactRow> rows = new LinkedList<ContactRow>();
        for (Contact group : PhoneUtil.iterate(groupList.getGroups()))
        {
            for (AddressInfo ai : PhoneUtil.iterate(group.getItems()))
            {
                Recipient recipient = new Recipient(true, group, ai);
                recipient.setKind(RecipientKind.CONTACT);
                // Addresses that cannot be invited are left out.
                if ((0 != recipient.getType()) && filter.accept(recipient.createInvite()) && matches(recipient))
                {
                    rows.add(new ContactRow(recipient));
                }
            }
        }

        adapter.setNotifyOnChange(false);
        adapter.clear();
        adapter.addAll(rows);
        adapter.notifyDataSetChanged();
    }

    private boolean matches(Recipient recipient)
    {
        if (null == query)
            return true;
        String label = recipient.getLabel(false);
        String detail = recipient.getDetailText();
        if ((null != label) && HtmlBuilder.markMatches(label, null, query, MATCH_MODE))
            return true;
        if ((null != detail) && HtmlBuilder.markMatches(detail, null, query, MATCH_MODE))
            return true;
        // A phone number matches typed digits whatever separators it is written with.
        return matchDigits && (null != detail) && detail.replaceAll("[^0-9]", "").contains(digits);
    }
}
