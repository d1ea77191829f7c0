/*
 * Builds an HTML fragment in a StringBuilder through chained append calls and converts it to a
 * Spanned with Html.fromHtml; plain text is escaped on the way in. matchHighlight marks, in a
 * boolean array, the characters of a text that match a search term. appendHighlighted then wraps
 * each marked run in a coloured font tag.
 */
package com.briroto.android.controls;

import android.graphics.Color;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

class HtmlBuilder
{
    private StringBuilder   builder;

    
    HtmlBuilder()
    {
        builder = new StringBuilder();
    }


    HtmlBuilder appendFontColor(int color)
    {
        // Writes the colour as #AARRGGBB, alpha first, taking each byte from the packed ARGB int.
        builder.append(String.format("<font color=\"#%02X%02X%02X%02X\">", Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color)));
        return this;
    }


    HtmlBuilder clear()
    {
        builder.setLength(0);
        return this;
    }


    HtmlBuilder appendFontEnd()
    {
        builder.append("</font>");
        return this;
    }

    
    HtmlBuilder appendBold()
    {
        builder.append("<b>");
        return this;        
    }


    HtmlBuilder appendBoldEnd()
    {
        builder.append("</b>");
        return this;
    }


    HtmlBuilder appendChar(char c)
    {
        return appendEscaped(String.valueOf(c));
    }


    HtmlBuilder appendEscaped(String string)
    {
        // Escaping happens before newlines are replaced, so the inserted <br> tags stay markup
        // instead of being encoded.
        builder.append(TextUtils.htmlEncode(string).replace("\n", "<br>"));
        return this;
    }


    HtmlBuilder appendInt(int value)
    {
        builder.append(value);
        return this;
    }


    /**
     * The match is case-insensitive and counts at the very start of text or right after any of the
     * prefix characters. The highlight array must be at least as long as text. Passing null turns
     * this into a pure test that returns at the first hit. An empty match counts as found but
     * marks nothing.
     */
    static boolean matchHighlight(String text, boolean[] highlight, String match, char[] prefixes)
    {
        boolean found = false;
        String lower = text.toLowerCase();
        String matchLower = match.toLowerCase();
        int matchLength = matchLower.length();

        if (lower.startsWith(matchLower))
        {
            if (highlight == null)
                return true;

            found = true;

            for (int i = 0; i < matchLength; ++i)
                highlight[i] = true;
        }

        if (prefixes != null)
        {
            for (char prefix : prefixes)
            {
                String prefixedMatch = prefix + matchLower;
                int prefixedMatchLength = prefixedMatch.length();

                for (int fromIndex = 0;;)
                {
                    int index = lower.indexOf(prefixedMatch, fromIndex);

                    if (index >= 0)
                    {
                        if (highlight == null)
                            return true;

                        // Starting at 1 leaves the prefix character unmarked: for text "big red",
                        // match "re" and prefix ' ', " re" is found at 3, and indexes 4 and 5 are
                        // marked.
                        for (int i = 1; i < prefixedMatchLength; ++i)
                            highlight[index + i] = true;

                        found = true;
                        // Searching resumes after the whole occurrence, so overlapping occurrences
                        // are skipped.
                        fromIndex = index + prefixedMatchLength;
                    }
                    else
                    {
                        break;
                    }
                }
            }
        }

        return found;
    }


    /**
     * Walks only the shorter of text and highlight. Buffered characters are flushed, escaped, at
     * each switch between marked and unmarked, so "abcd" with b and c marked yields a<font
     * ...>bc</font>d.
     */
    HtmlBuilder appendHighlighted(String text, boolean[] highlight)
    {
        int length = Math.min(text.length(), highlight.length);
        StringBuilder highlightString = new StringBuilder(length);
        boolean useHighlight = false;

        // Iterate through text, processing highlighted and non-highlighted segments.
        for (int i = 0; i < length; ++i)
        {
            if (highlight[i] && !useHighlight)
            {
                if (highlightString.length() > 0)
                {
                    appendEscaped(highlightString.toString());
                    highlightString.setLength(0);
                }

                // Add highlighting
                appendFontColor(Color.rgb(0xda, 0x1d, 0x5d));
                useHighlight = true;
            }
            else if (!highlight[i] && useHighlight)
            {
                if (highlightString.length() > 0)
                {
                    appendEscaped(highlightString.toString());
                    highlightString.setLength(0);
                }

                // Remove highlighting
                appendFontEnd();
                useHighlight = false;
            }

            highlightString.append(text.charAt(i));
        }

        if (highlightString.length() > 0)
        {
            appendEscaped(highlightString.toString());
            highlightString.setLength(0);
        }

        // Closes the tag when the text ends inside a highlighted run.
        if (useHighlight)
        {
            // Remove highlighting
            appendFontEnd();
        }

        return this;
    }


    int length()
    {
        return builder.length();
    }


    Spanned toSpanned()
    {
        return Html.fromHtml(builder.toString());
    }


    @Override
    public String toString()
    {
        return builder.toString();
    }
}
