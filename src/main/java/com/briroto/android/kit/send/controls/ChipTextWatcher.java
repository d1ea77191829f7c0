/*
 * Keeps the inline picker's recipients in step with edits to its chip text. Before any change, the
 * text about to be replaced is matched against recipients and removed. After a one-character
 * deletion that lands on a chip span, the whole chip token is deleted and its recipient dropped. A
 * character typed anywhere but the end is moved to the end, so typing never lands inside a chip.
 */
package com.briroto.android.kit.send.controls;

import android.text.Editable;
import android.text.TextWatcher;

class ChipTextWatcher implements TextWatcher {
    final ContactPickerInline picker;

    ChipTextWatcher(ContactPickerInline picker) {
        this.picker = picker;
    }

    @Override
    public void afterTextChanged(Editable editable) { }

    @Override
    public void beforeTextChanged(CharSequence text, int start,
            int before, int after) {

        // Remove the recipient whose text is about to be replaced.
        String recip = text.subSequence(start, start + before).toString();
        if (picker.removeRecipientByText(recip)) {
            picker.enteredAddresses.remove(recip);
        }
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before,
            int count)
    {
        // A net loss of one character, as from backspace: before 1, count 0.
        if (before - count == 1)
        {
            // Did we delete a ContactChip?

            int end = picker.getSelectionStart();
            ContactChipSpan[] extra = picker.getText().getSpans(end, end,
                    ContactChipSpan.class);

            if (extra.length > 0)
            {
                Editable edit = picker.getText();
                int tokenStart = picker.tokenizer.findTokenStart(edit, end);

                int length = extra[0].item.toString().length();

                // The chip span's own label length sets the token end; for example, start 4 and
                // label "Ann" give end 7, clamped to the text length below.
                int tokenEnd = tokenStart + length;

                if (tokenEnd > edit.length()) tokenEnd = edit.length();

                String token =
                        edit.subSequence(tokenStart, tokenEnd).toString();

                if (picker.removeRecipientByText(token)) {
                    picker.enteredAddresses.remove(token);

                }
                edit.delete(tokenStart, tokenEnd);
                picker.getText().removeSpan(
                        extra[0]);
            }
        } else if (count - before == 1)
        {
            // Typing at the end needs no move. Elsewhere the inserted slot becomes a zero-width
            // space, and the character is re-appended after the cursor jumps to the end.
            if (picker.getSelectionStart() != picker.length()) {
                Editable edit = picker.getText();
                char c = edit.charAt(picker.getSelectionStart() - 1);

                // replace with something that doesn't hold another span.
                edit.replace(start, start + 1, "\u200B");
                picker.setSelection(picker.length());
                picker.append(String.valueOf(c));
            }
        }
    }
}
