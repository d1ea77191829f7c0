/*
 * Splits the inline picker's text into recipient tokens separated by zero-width spaces, and ends a
 * completed token by appending one.
 */
package com.briroto.android.kit.send.controls;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.MultiAutoCompleteTextView;

public class ChipTokenizer implements MultiAutoCompleteTextView.Tokenizer {
    final ContactPickerInline picker;
    
    public ChipTokenizer(ContactPickerInline picker) {
        this.picker = picker;
    }
    
    @Override
    public int findTokenStart(CharSequence text, int cursor) {
        // Walks back to just after the previous separator, then skips any separators, so the start
        // never sits on one; e.g. "Ann", a separator, then "Bob" with cursor 7 gives 4.
        int ret = cursor;
        while (ret > 0 && text.charAt(ret - 1) != '\u200B') {
            ret--;
        }
        while (ret < cursor && text.charAt(ret) == '\u200B') {
            ret++;
        }
        return ret;
    }
    
    @Override
    public int findTokenEnd(CharSequence text, int cursor) {
        // Returns the index of the first separator at or after the cursor, or the text length if
        // none follows.
        int length = text.length();
        while (cursor < length) {
            if (text.charAt(cursor) == '\u200B') {
                return cursor;
            } else {
                cursor++;
            }
        }
        return length;
    }
    
    @Override
    public CharSequence terminateToken(CharSequence text) {
        int i = text.length();
        
        // Skip trailing separators.
        while (i > 0 && text.charAt(i - 1) == '\u200B') {
            i--;
        }
        if (i > 0 && text.charAt(i - 1) == '\u200B') {
            return text;
        }
        
        // Spans on the input, such as the chip image, are copied onto the extended string so the
        // chip survives the appended separator.
        if (text instanceof Spanned) {
            SpannableString sp = new SpannableString(text + "\u200B");
            TextUtils.copySpansFrom((Spanned) text, 0, text.length(),
                    Object.class, sp, 0);
            return sp;
        } else {
            return text + "\u200B";
        }
    }
}
