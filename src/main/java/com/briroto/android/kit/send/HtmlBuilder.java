/*
 * Accumulates an HTML fragment through chainable append calls and converts it to a Spanned for
 * display in text views. Text is escaped and newlines become <br>, while color and bold tags are
 * written raw, so callers must pair each open call with its close. markMatches builds a
 * per-character highlight mask for a search query, and applyHighlight turns such a mask into
 * colored runs in this builder.
 */
package com.briroto.android.kit.send;

import android.graphics.Color;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

public class HtmlBuilder {

    private StringBuilder buffer = new StringBuilder();

    public HtmlBuilder openColor(int color) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        // Alpha is dropped and only RGB is written; for example, Color.RED gives #FF0000.
        buffer.append(String.format("<font color=\"#%02X%02X%02X\">", red, green, blue));
        return this;
    }
    public HtmlBuilder clear() {
        buffer.setLength(0);
        return this;
    }
    public HtmlBuilder closeColor() {
        buffer.append("</font>");
        return this;
    }
    public HtmlBuilder openBold() {
        buffer.append("<b>");
        return this;
    }
    public HtmlBuilder closeBold() {
        buffer.append("</b>");
        return this;
    }
    public HtmlBuilder appendChar(char ch) {
        return appendText(String.valueOf(ch));
    }
    public HtmlBuilder appendText(String s) {
        // Escaping happens before the newline replacement, so the inserted <br> tags stay raw
        // markup.
        String encoded = TextUtils.htmlEncode(s).replace("\n", "<br>");
        buffer.append(encoded);
        return this;
    }
    public HtmlBuilder appendNumber(int i) {
        // Integers need no escaping and are appended as they are.
        buffer.append(i);
        return this;
    }

    /** Marks in outHighlights the characters of text matched by query (case-insensitive), either at
     * the start of text or right after one of the delimiters.
     * Return true if query was matched, false otherwise. */
    public static boolean markMatches(String text, boolean[] outHighlights, String query, char[] delimiters) {

        boolean matched = false;

        // Lowercase
        text = text.toLowerCase();
        query = query.toLowerCase();
        // outHighlights, when given, must be at least as long as text, because indexes into text
        // are written into it.
        int length = query.length();

        // Direct match
        if (text.startsWith(query)) {
            matched = true;
            // With no mask requested, the first match ends the search.
            if (null == outHighlights) {
                return matched;
            }

            // Highlight matched chars
            for (int i = 0; i < length; ++i) {
                outHighlights[i] = true;
            }
        }

        // Match delimiters + query
        if (null != delimiters) {
            for (char delimiter : delimiters) {
                String delimited = delimiter + query;
                int delimitedLength = delimited.length();
                int index = 0;
                // Scanning resumes after each hit, so overlapping occurrences are skipped. For
                // example, text "a b" with query "b" and delimiter ' ' matches at index 1 and
                // marks only index 2.
                while ((index = text.indexOf(delimited, index)) >= 0) {
                    // Abort if no highlighting requested
                    if (null == outHighlights) {
                        return true;
                    }
                    // Highlight matched chars, skipping the delimiter
                    int indexEnd = index + delimitedLength;
                    for (int i = 1; i < delimitedLength; ++i) {
                        outHighlights[index + i] = true;
                    }
                    // Consider matched
                    index = indexEnd;
                    matched = true;
                }
            }
        }
        return matched;
    }

    /** Apply colored highlights to text. */
    public HtmlBuilder applyHighlight(String text, boolean[] highlights) {

        // Parse text
        int count = Math.min(text.length(), highlights.length);
        StringBuilder unmatchedAcc = new StringBuilder(count);
        boolean matched = false;
        // Text "abc" with mask [false, true, true] emits "a", the opening font tag, "bc", then the
        // closing tag.
        for (int i = 0; i < count; ++i) {
            if (highlights[i] && !matched) {
                if (unmatchedAcc.length() > 0) {
                    appendText(unmatchedAcc.toString());
                    unmatchedAcc.setLength(0);
                }
                openColor(Color.rgb(218, 29, 93));
                matched = true;
            } else if (!highlights[i] && matched) {
                if (unmatchedAcc.length() > 0) {
                    appendText(unmatchedAcc.toString());
                    unmatchedAcc.setLength(0);
                }
                closeColor();
                matched = false;
            }
            // Characters are buffered and flushed through appendText when the state flips, so
            // escaping applies to whole runs.
            unmatchedAcc.append(text.charAt(i));
        }

        // Flush remaining chars
        if (unmatchedAcc.length() > 0) {
            appendText(unmatchedAcc.toString());
            unmatchedAcc.setLength(0);
        }
        // A highlight running to the end of the text is closed here, so the tags stay balanced.
        if (matched) {
            closeColor();
        }

        return this;
    }

    public int length() {
        return buffer.length();
    }

    public Spanned toSpanned() {
        // Html.fromHtml parses the font, b and br tags that this builder emits.
        return Html.fromHtml(buffer.toString());
    }

    @Override
    public String toString() {
        return buffer.toString();
    }
}
