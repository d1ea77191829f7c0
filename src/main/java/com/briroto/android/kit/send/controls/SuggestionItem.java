/*
 * Pairs a recipient with an optional contact; its label doubles as its display text, its chip
 * length and its key in the entered addresses.
 */
package com.briroto.android.kit.send.controls;

import com.briroto.android.kit.send.Recipient;
import com.briroto.android.net.Contact;

class SuggestionItem {
    Recipient contact;
    private Contact extra;

    SuggestionItem(Recipient contact, Contact extra) {
        this.contact = contact;
        this.extra = extra;
    }

    public String toString() {
        return contact.getLabel(true);
    }
}
