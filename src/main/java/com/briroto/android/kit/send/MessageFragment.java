/*
 * Lets the user pick or type a message for the ticket held by the shared getG() object.
 * updateMessages builds the choices from the session place store's names followed by the canned
 * messages resource, drops entries equal to an earlier one when case is ignored, and, while a
 * filter is set, keeps only entries that HtmlBuilder.markMatches accepts; MessageAdapter reads the
 * same filter back to highlight rows. Flag bits 0x10 and 0x20 make the box read-only, skip the
 * first list fill and ignore row clicks. onResume copies the ticket message into the box, onPause
 * writes the trimmed text back, and dismiss closes the screen with a back press.
 */
package com.briroto.android.kit.send;

import android.text.Editable;
import android.text.TextWatcher;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.briroto.android.net.PlaceStore;
import com.briroto.android.api.R;
import com.briroto.android.controls.ClearableEditText;
import com.briroto.android.core.GArray;
import com.briroto.android.events.FlowLogger;
import com.briroto.android.hal.PhoneUtil;

import java.util.LinkedList;

public class MessageFragment extends BrirotoFragment implements AdapterView.OnItemClickListener {
    /**
     * Null when the typed text is blank, otherwise trimmed lowercase text; MessageAdapter reads
     * this field to highlight matches.
     */
    String filter;
    /**
     * Guards dismiss so the back press runs once even if both the editor action and the Enter key
     * fire.
     */
    private boolean finished;
    /**
     * Word separators handed to HtmlBuilder.markMatches for both filtering and highlighting.
     */
    static final char[] DELIMITERS = {' '};

    public MessageFragment() {
    }

    /**
     * @hide
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FlowLogger.logMethod(getClass(), inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.briroto_fragment_message, null);
    }

    /**
     * @hide
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final ClearableEditText inputEditText = (ClearableEditText) view.findViewById(R.id.briroto_cet);
        // Bit 0x10 calls setReadOnly(true, false) and bit 0x20 calls setReadOnly(true, true); only
        // when neither bit is set does typing refilter the list.
        final int flags = getG().getFlags();
        if (0 != (flags & 0x10)) {
            inputEditText.setReadOnly(true, false);
        } else if (0 != (flags & 0x20)) {
            inputEditText.setReadOnly(true, true);
        } else {
            inputEditText.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
                }

                public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                }

                public void afterTextChanged(final Editable s) {
                    // The view may already be gone when text changes, so the watcher looks the
                    // edit text up again instead of holding the outer reference.
                    final View innerView = getView();
                    if (null != innerView) {
                        final ClearableEditText innerEditText = (ClearableEditText) innerView.findViewById(R.id.briroto_cet);
                        updateMessages(innerEditText.getText().toString());
                    }
                }
            });
        }

        inputEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(final TextView textView, final int actionId, final KeyEvent keyEvent) {
                // Any action with bits inside IME_MASK_ACTION closes the screen; returning false
                // leaves the default editor handling in place.
                if (0 != (actionId & EditorInfo.IME_MASK_ACTION)) {
                    dismiss();
                }

                return false;
            }
        });

        inputEditText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(final View view, final int keyCode, final KeyEvent event) {
                // Acting only on ACTION_DOWN keeps one key press from firing twice, and returning
                // false still lets the edit text process the key.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (KeyEvent.KEYCODE_ENTER == keyCode) {
                        dismiss();
                    } else if (KeyEvent.KEYCODE_SEARCH == keyCode) {
                        getG().handleSearchKey((ActivityBase) MessageFragment.this.getActivity());
                    }
                }

                return false;
            }
        });

        final ListView messageList = (ListView) view.findViewById(R.id.briroto_list_messages);
        messageList.setOnItemClickListener(this);

        // With either read-only bit set the list is never filled, since nothing else calls
        // updateMessages in that mode.
        if (0 == (flags & 0x30)) {
            updateMessages(null);
        }
    }

    final void dismiss() {
        if (!this.finished) {
            this.finished = true;
            getActivity().onBackPressed();
        }
    }

    /**
     * @hide
     */
    @Override
    public void onResume() {
        super.onResume();

        final View view = getView();
        final ClearableEditText inputEditText = (ClearableEditText) view.findViewById(R.id.briroto_cet);
        // Runs on every resume, so the box reflects the ticket's current message rather than stale
        // text.
        SendUtils.setTextIfChanged(inputEditText.getEditText(), PhoneUtil.safeString(getG().getTicketBuilder().message));
    }

    /**
     * @hide
     */
    @Override
    public void onPause() {
        super.onPause();

        // Under 0x10 nothing is written back; under 0x20 only a blank trimmed text is stored, so
        // the message can be cleared there but not replaced.
        if (0 == (getG().getFlags() & 0x10)) {
            final View view = getView();
            final ClearableEditText inputEditText = (ClearableEditText) view.findViewById(R.id.briroto_cet);
            final String message = inputEditText.getText().toString().trim();
            if (0 == (getG().getFlags() & 0x20) || PhoneUtil.isBlank(message)) {
                getG().getTicketBuilder().message = message;
            }
        }
    }

    /**
     * @hide
     */
    @Override
    public void onItemClick(final AdapterView<?> parent, final View item, final int position, final long id) {
        // Ignored when either read-only bit is set; otherwise the chosen row fills the box before
        // dismiss, and onPause then stores it as the ticket message.
        if (0 == (getG().getFlags() & 0x30)) {
            final String message = (String) parent.getItemAtPosition(position);
            final View view = getView();
            final ClearableEditText inputEditText = (ClearableEditText) view.findViewById(R.id.briroto_cet);
            SendUtils.setTextIfChanged(inputEditText.getEditText(), message);
            dismiss();
        }
    }

    final void updateMessages(final String text) {
        // Example: "  Hi There " becomes "hi there"; null or blank text gives null, which lets
        // every entry through both loops.
        this.filter = PhoneUtil.isBlank(text) ? null : text.trim().toLowerCase();

        final PlaceStore store = getG().getSession().getPlaceStore();
        // names stays null when the session has no place store.
        final GArray names = null == store ? null : store.getNames();
        final String[] cannedMessages = getResources().getStringArray(R.array.briroto_canned_messages);
        // matchedNames holds the lowercase form of every kept entry and is shared by both loops,
        // so a canned message equal to a place name apart from case is dropped; messages keeps the
        // original casing, place names first.
        final LinkedList<String> matchedNames = new LinkedList<String>();
        final LinkedList<String> messages = new LinkedList<String>();

        for (final Object entry : PhoneUtil.toIterable(names)) {
            final String name = (String) entry;
            // Passing null for the flag array uses markMatches purely as a yes or no match test.
            if (!PhoneUtil.isBlank(name) && (null == this.filter || HtmlBuilder.markMatches(name, null, this.filter, DELIMITERS))) {
                final String lowerName = name.toLowerCase();
                boolean found = false;

                // A linear scan of every kept entry, so the cost grows with the square of the
                // entry count.
                for (final String matchedName : matchedNames) {
                    if (matchedName.equals(lowerName)) {
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    matchedNames.add(lowerName);
                    messages.add(name);
                }
            }
        }

        for (final String cannedMessage : PhoneUtil.toIterable(cannedMessages)) {
            if (!PhoneUtil.isBlank(cannedMessage) && (null == this.filter || HtmlBuilder.markMatches(cannedMessage, null, this.filter, DELIMITERS))) {
                final String lowerCannedMessage = cannedMessage.toLowerCase();
                boolean found = false;

                for (final String matchedName : matchedNames) {
                    if (matchedName.equals(lowerCannedMessage)) {
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    matchedNames.add(lowerCannedMessage);
                    messages.add(cannedMessage);
                }
            }
        }

        // Needs the fragment's view to exist; a fresh adapter replaces the old one on each call.
        final ListView messageView = (ListView) getView().findViewById(R.id.briroto_list_messages);
        messageView.setAdapter(new MessageAdapter(this, getActivity(), messages));
    }
}
