package com.briroto.android.net;

import com.briroto.android.hal.PhoneUtil;
import com.briroto.android.json.JsonValueReader;

class LoginResponse extends ApiResponse
{
    public String      accessToken;                // Access token
    public long        expiresIn;                  // Token expiry
    public long        maxTicketDuration;          // Maximum length of a ticket
    public long        postRatePeriod;             // Post rate period

    /**
     * Fields start empty or zero so a response that omits a key still reads as a defined value.
     */
    public LoginResponse()
    {
        accessToken = PhoneUtil.emptyString();
        expiresIn = 0;
        maxTicketDuration = 0;
        postRatePeriod = 0;
    }

    @Override
    public boolean value(int nIndex, JsonValueReader reader)
    {
        // Only the listed names are kept; any other key is skipped and parsing goes on, since
        // every branch returns true.
        if (currentName.equals("result"))
        {
            result = reader.getString(true);
        }
        else if (currentName.equals("access_token"))
        {
            accessToken = reader.getString(true);
        }
        else if (currentName.equals("expires_in"))
        {
            expiresIn = reader.getLong();
            expiresIn *= 1000;
        }
        else if (currentName.equals("max_ticket_duration"))
        {
            maxTicketDuration = reader.getLong();
        }
        else if (currentName.equals("post_rate_period"))
        {
            postRatePeriod = reader.getLong();
        }
        else if (currentName.equals("error"))
        {
            error = reader.getString(true);
        }
        else if (currentName.equals("error_detail"))
        {
            errorDetail = reader.getString(true);
        }
        else if (currentName.equals("time"))
        {
            time = reader.getLong();
        }

        return true;
    }

    /**
     * Called when the parser encounters the end of an object.
     * At the end of the root object the parser is finished.
     * @param nIndex  Integer indicating nesting level (root level is 1).
     */
    @Override
    public boolean endObject(int nIndex)
    {
        // Nesting level 1 is the root object, so closing it ends the parse; closing a nested
        // object leaves the parser running.
        if (1 == nIndex)
        {
            parser.popHandler();
        }

        return true;
    }
}
