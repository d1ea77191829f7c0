/*
 * Row data for the contact list: a nonzero kind marks a header, otherwise the row holds a
 * recipient.
 */
package com.briroto.android.kit.send.controls;

import com.briroto.android.kit.send.Recipient;

/** Internal class -- data for row. */
class ContactRow {
    int kind;
    Recipient contact;
    
    ContactRow(int kind) {
        this.kind = kind;
    }
    
    ContactRow(Recipient contact) {
        this.contact = contact;
    }
    
    final boolean isHeader() {
        return ((0 != kind) ? true : false);
    }
}
