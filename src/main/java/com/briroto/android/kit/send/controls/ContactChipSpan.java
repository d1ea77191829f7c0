/*
 * Image span that draws a contact chip bottom-aligned in the text and carries its suggestion item,
 * whose label length the text watcher uses to delete the whole chip.
 */
package com.briroto.android.kit.send.controls;

import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;

class ContactChipSpan extends ImageSpan {
    final ContactPickerInline picker;
    SuggestionItem item;

    public ContactChipSpan(ContactPickerInline picker, Drawable b, SuggestionItem item) {
        super(b, DynamicDrawableSpan.ALIGN_BOTTOM);

        this.picker = picker;
        this.item = item;
    }
}
