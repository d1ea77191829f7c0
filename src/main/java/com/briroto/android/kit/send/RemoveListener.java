/*
 * Click handler for a row's delete button: it removes its recipient from the fragment's ticket
 * builder, then notifies the added-list adapter and calls updateTray so the row disappears and the
 * header counts and tray state are redrawn.
 */
package com.briroto.android.kit.send;

import android.view.View;
import android.widget.ListView;

import com.briroto.android.api.R;

class RemoveListener implements View.OnClickListener {
    final RecipientsFragment fragment;
    Recipient recipient;

    RemoveListener(final RecipientsFragment fragment, final Recipient recipient) {
        this.fragment = fragment;
        this.recipient = null;
        this.recipient = recipient;
    }

    public void onClick(final View view) {
        this.fragment.getG().getTicketBuilder().removeInvite(this.recipient);

        final ListView addedList = (ListView) this.fragment.getView().findViewById(R.id.briroto_list_added);
        final RecipientAdapter addedAdapter = (RecipientAdapter) addedList.getAdapter();
        addedAdapter.notifyDataSetChanged();

        this.fragment.updateTray();
    }
}
