/*
 * Collects non-null, non-empty strings in the order added and joins them with the delimiter;
 * format builds and stores the result, so getFormattedString returns null until format is called
 * and stays stale after later additions.
 */
package com.pelvera.internal.utilities;

import java.util.ArrayList;

public class StringJoiner {
    private String mDelimeter;

    private ArrayList<String> mFields = new ArrayList<String>();
    private String mFormattedString;

    public StringJoiner(String mDelimeter) {
        this.mDelimeter = mDelimeter;
    }

    public String getFormattedString() { return mFormattedString; }

    public StringJoiner addString(String str) {
        if (str != null && !str.equals("")){
            mFields.add(str);
        }
        return this;
    }

    public String format() {
        String formatted = "";
        // With "a", "b" and delimiter ", " this yields "a, b"; no fields yield "".
        for (int i = 0; i < mFields.size(); i++) {
            if (i == 0) {
                formatted = mFields.get(i);
            } else {
                formatted += mDelimeter + mFields.get(i);
            }
        }
        mFormattedString = formatted;
        return mFormattedString;
    }
}
