/*
 * Parser handler for a single user reply. Id 1 values give result, and id 2 values give name,
 * avatar, time, error and error_detail, chosen by the last key seen in currentName. When the id 1
 * object ends, the handler pops itself off the parser and hands control back to the handler below
 * it, such as BatchResponseParser.
 */
package com.briroto.android.net;

import com.briroto.android.json.JsonValueReader;

class UserResponse extends ApiResponse
{
    public UserResponse()
    {
    }

    @Override
    public boolean value(int itemId, JsonValueReader reader)
    {
        switch (itemId)
        {
        case 1:
            if (currentName.equals("result"))
            {
                result = reader.getString(true);
            }
            break;
        case 2:
            // name and avatar are read with the false flag, unlike result and the error fields,
            // which use true.
            if (currentName.equals("name"))
            {
                name = reader.getString(false);
            }
            else if (currentName.equals("avatar"))
            {
                avatar = reader.getString(false);
            }
            else if (currentName.equals("time"))
            {
                time = reader.getLong();
            }
            else if (currentName.equals("error"))
            {
                error = reader.getString(true);
            }
            else if (currentName.equals("error_detail"))
            {
                errorDetail = reader.getString(true);
            }
            break;
        }
        return true;
    }

    @Override
    public boolean endObject(int itemId)
    {
        switch (itemId)
        {
        case 1:
            // pop back to the outer parser
            parser.popHandler();
            break;
        }
        return true;
    }

    public String name;
    public String avatar;
}
