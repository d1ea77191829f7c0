/*
 * Screen where the user adds recipients to the shared ticket builder's invite list, either through
 * a ContactPicker filtered by the typed text or by typing an address directly. Typing lowercases
 * the text, refilters the picker and sets pendingInput; submitInput, run on an editor action,
 * Enter, any focus change and finish, turns the typed text into a recipient when
 * InviteRecord.typeFromAddress returns 2, 3 or 7. Each change to the list, whether from picker
 * callbacks, submitInput or RemoveListener, notifies the added-list adapter and calls updateTray,
 * which redraws header counts, chevron, list visibility and the overlay.
 */
package com.briroto.android.kit.send;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.briroto.android.net.InviteRecord;
import com.briroto.android.api.R;
import com.briroto.android.controls.ClearableEditText;
import com.briroto.android.events.FlowLogger;
import com.briroto.android.kit.send.controls.ContactPicker;
import com.briroto.android.kit.send.controls.RecipientChangeListener;

/**
 * A fragment to select recipients for sharing a Briroto.
 */
public class RecipientsFragment extends BrirotoFragment implements RecipientChangeListener {
    /**
     * Last lowercased text given to the picker; new text is compared against it so the picker is
     * refiltered only on a real change.
     */
    String query;
    /**
     * True once the typed text has changed since the last successful submit or removal;
     * submitInput does nothing while it is false.
     */
    boolean pendingInput;
    /**
     * Whether the added-recipients list is open; updateTray forces it false whenever the list is
     * empty.
     */
    boolean expanded;

	/**
	 * Constructs the RecipientsFragment.
	 */
	public RecipientsFragment() {
		this.query = "";
		this.pendingInput = false;
		this.expanded = false;
	}

    /**
     * @hide
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        FlowLogger.logMethod(getClass(), inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.briroto_fragment_recipients, null);
    }

    /**
     * @hide
     */
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final ContactPicker picker = (ContactPicker) view.findViewById(R.id.briroto_contact_picker);
        final TextView emptyText = (TextView) view.findViewById(R.id.briroto_text_empty);
        // The picker shares the ticket builder, so its selections go into the same invites list
        // the added-list adapter shows.
        picker.setTicketBuilder(getG().getTicketBuilder());
        picker.setEmptyView(emptyText);
        picker.setListener(this);

        final ListView addedList = (ListView) view.findViewById(R.id.briroto_list_added);
        // Later changes to invites show up here only after notifyDataSetChanged is called on this
        // adapter.
        addedList.setAdapter(new RecipientAdapter(this, getActivity(), getG().getTicketBuilder().invites));
        updateTray();

        picker.setFilter(null);

        final ClearableEditText inputEditText = (ClearableEditText) view.findViewById(R.id.briroto_cet);

        inputEditText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) { }
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) { }

            public void afterTextChanged(final Editable s) {
                final View innerView = getView();
                if (null != innerView) {
                    final ClearableEditText innerEditText = (ClearableEditText) innerView.findViewById(R.id.briroto_cet);
                    final ContactPicker innerPicker = (ContactPicker) innerView.findViewById(R.id.briroto_contact_picker);
                    final String current = innerEditText.getText().toString().toLowerCase();

                    // Example: typing "Al" stores "al" and refilters; retyping it as "al" gives an
                    // equal string, so neither the picker nor pendingInput is touched.
                    if (current.compareTo(query) != 0) {
                        query = current;
                        innerPicker.setFilter(query);
                        pendingInput = true;
                    }
                }
            }
        });

        inputEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(final TextView textView, final int actionId, final KeyEvent keyEvent) {
                if (0 != (actionId & EditorInfo.IME_MASK_ACTION)) {
                    submitInput();
                }

                return false;
            }
        });

        inputEditText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(final View view, final int keyCode, final KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (KeyEvent.KEYCODE_ENTER == keyCode) {
                        submitInput();
                    } else if (KeyEvent.KEYCODE_SEARCH == keyCode) {
                        getG().handleSearchKey((ActivityBase) RecipientsFragment.this.getActivity());
                    }
                }

                return false;
            }
        });

        // Fires on both gaining and losing focus since hasFocus is ignored; it has no effect
        // without pending input.
        inputEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(final View v, final boolean hasFocus) {
                submitInput();
            }
        });

        final View listTab = view.findViewById(R.id.briroto_layout_added);
        listTab.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                expanded = !expanded;
                updateTray();
            }
        });
    }

    /**
     * Submits any pending input and closes this screen.
     */
    public void finish() {
        // Pending text is added before leaving when it parses; when it does not, the screen still
        // closes.
        submitInput();

        getActivity().onBackPressed();
    }

    final void updateTray() {
        final int addedCount = getG().getTicketBuilder().invites.size();

        // An empty list forces the tray shut so it cannot stay open over nothing.
        if (addedCount <= 0) {
            this.expanded = false;
        }

        final TextView headerText = (TextView) getView().findViewById(R.id.briroto_text_added);
        if (addedCount > 0) {
            // Example: five invites with two from an existing invite give existingCount 2 and
            // selectedCount 3, so the header shows the existing count in dark grey followed by the
            // selected count.
            int existingCount = 0;
            int selectedCount = addedCount;

            for (final Recipient recipient : getG().getTicketBuilder().invites) {
                if (recipient.isFromInvite()) {
                    existingCount++;
                    selectedCount--;
                }
            }

            if (existingCount > 0 && selectedCount > 0) {
                headerText.setTextColor(getResources().getColor(R.color.briroto_contacts_tray_populated_text));
                headerText.setText(new HtmlBuilder().openColor(getResources().getColor(R.color.briroto_x_darkGrey))
                        .appendText(String.format("%d %s", existingCount, getResources().getString(R.string.briroto_x1_existing))).closeColor()
                        .appendText(String.format(" %d %s", selectedCount, getResources().getString(R.string.briroto_x1_selected))).toSpanned());
            } else if (existingCount > 0) {
                headerText.setTextColor(getResources().getColor(R.color.briroto_contacts_tray_empty_text));
                headerText.setText(String.format("%d %s", existingCount, getResources().getString(R.string.briroto_x1_existing)));
            } else {
                headerText.setTextColor(getResources().getColor(R.color.briroto_contacts_tray_populated_text));
                headerText.setText(String.format("%d %s", selectedCount, getResources().getString(R.string.briroto_x1_selected)));
            }
        } else {
            headerText.setTextColor(getResources().getColor(R.color.briroto_contacts_tray_populated_text));
            headerText.setText(R.string.briroto_no_contacts_selected);
        }

        final ImageView chevron = (ImageView) getView().findViewById(R.id.briroto_image_added_chevron);
        chevron.setImageResource(this.expanded ? R.drawable.briroto_chevron_down : R.drawable.briroto_chevron_up);

        SendUtils.setVisibilityIfChanged(getView().findViewById(R.id.briroto_list_added), this.expanded ? View.VISIBLE : View.GONE);
        // When open, the overlay is dimmed with half-transparent grey and a click on it closes the
        // tray; when closed it gets no listener and is made non-clickable.
        getView().findViewById(R.id.briroto_layout_overlay).setBackgroundColor(this.expanded ? Color.argb(127, 127, 127, 127) : Color.TRANSPARENT);
        getView().findViewById(R.id.briroto_layout_overlay).setOnClickListener(this.expanded ? new View.OnClickListener() {
            public void onClick(final View view) {
                expanded = !expanded;
                updateTray();
            }
        } : null);
        getView().findViewById(R.id.briroto_layout_overlay).setClickable(this.expanded);
    }

    /**
     * Gets whether or not there is pending input in the send form
     */
    public boolean hasPendingInput() {
        // Pending input counts only when the trimmed text parses to a nonzero address type.
        if (this.pendingInput) {
            final ClearableEditText inputEditText = (ClearableEditText) getView().findViewById(R.id.briroto_cet);
            final String addressText = inputEditText.getText().toString().trim();
            if (0 != InviteRecord.typeFromAddress(addressText)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Submits the add recipient form, returning a value indicating success
     */
    public boolean submitInput() {
        if (!this.pendingInput) {
            return false;
        }

        final ClearableEditText inputEditText = (ClearableEditText) getView().findViewById(R.id.briroto_cet);
        final String addressText = inputEditText.getText().toString().trim();
        final int addressType = InviteRecord.typeFromAddress(addressText);

        // Types 2 and 3 become a recipient with the typed address; if findInvite already has a
        // match nothing is added and pendingInput stays set, yet the box is still cleared and true
        // returned.
        if (3 == addressType || 2 == addressType) {
            final Recipient recipient = new Recipient(true, addressType, addressText, null);

            final Object match = getG().getTicketBuilder().findInvite(recipient);
            if (null == match) {
                this.pendingInput = false;
                getG().getTicketBuilder().addInvite(recipient);

                final ListView addedList = (ListView) getView().findViewById(R.id.briroto_list_added);
                final RecipientAdapter addedAdapter = (RecipientAdapter) addedList.getAdapter();
                addedAdapter.notifyDataSetChanged();

                updateTray();
            }

            // Clearing the box runs the text watcher, which resets query and the picker filter.
            inputEditText.setText("");
            return true;
        } else if (7 == addressType) {
            // Type 7 text goes through SendUtils.prefixBang and is kept only when the result has
            // at least four characters; that result serves as both address and label.
            final String twitterText = SendUtils.prefixBang(addressText);
            if (twitterText.length() >= 4) {
                this.pendingInput = false;
                getG().getTicketBuilder().addInvite(new Recipient(true, 7, twitterText, twitterText));

                final ListView addedList = (ListView) getView().findViewById(R.id.briroto_list_added);
                final RecipientAdapter addedAdapter = (RecipientAdapter) addedList.getAdapter();
                addedAdapter.notifyDataSetChanged();

                updateTray();

                inputEditText.setText("");
                return true;
            }
        }

        // Other types, and type 7 text that is too short, leave the box and pendingInput
        // unchanged.
        return false;
    }

    /**
     * @hide
     */
    @Override
    public void onRecipientAdded(final ShareRequest source, final Recipient recipient) {
        // The picker has already changed the builder's list, so only the views need refreshing.
        final ListView addedList = (ListView) getView().findViewById(R.id.briroto_list_added);
        final RecipientAdapter addedAdapter = (RecipientAdapter) addedList.getAdapter();
        addedAdapter.notifyDataSetChanged();

        updateTray();
    }

    /**
     * @hide
     */
    @Override
    public void onRecipientRemoved(final ShareRequest source, final Recipient recipient) {
        // After a removal, text left in the box is not submitted until it is edited again.
        this.pendingInput = false;

        final ListView addedList = (ListView) getView().findViewById(R.id.briroto_list_added);
        final RecipientAdapter addedAdapter = (RecipientAdapter) addedList.getAdapter();
        addedAdapter.notifyDataSetChanged();

        updateTray();
    }
}
