/*
 * JSON handler that copies result when s is 1, and time, error and error_detail when s is 2, into
 * the response fields, matching on the current key name.
 */
package com.briroto.android.net;

import com.briroto.android.json.JsonValueReader;

/* package */ class ResponseReader extends ApiResponse
{
    //=========================================================================
    // ApiResponse Overrides
    //=========================================================================

    @Override
    public boolean value(
        int s,
        JsonValueReader token)
    {
        // Keys other than these four are skipped, and true is returned for every value so parsing
        // carries on.
        switch (s) {
            case 1:
                if (currentName.equals("result")) {
                    result = token.getString(true);
                }
                break;
            case 2:
                if (currentName.equals("time")) {
                    time = token.getLong();
                }
                else if (currentName.equals("error")) {
                    error = token.getString(true);
                }
                else if (currentName.equals("error_detail")) {
                    errorDetail = token.getString(true);
                }
                break;
        }
        return true;
    }

    @Override
    public boolean endObject(
        int s)
    {
        switch (s)
        {
            case 1:
                // Closing an object when s is 1 removes this handler from the parser; other
                // closings change nothing.
                parser.popHandler();
                break;
        }
        return true;
    }
}
