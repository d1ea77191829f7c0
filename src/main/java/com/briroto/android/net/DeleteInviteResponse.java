/*
 * Parses the delete-invite reply. value copies result, time, error and error_detail by key name at
 * any nesting level and ignores other keys. endObject pops this handler from the parser when the
 * top-level object closes, which returns control to the parser.
 */
package com.briroto.android.net;

import com.briroto.android.json.JsonValueReader;

class DeleteInviteResponse extends ApiResponse
{
    @Override
    public boolean value(int level, JsonValueReader value)
    {
        if (currentName.equals("result"))
        {
            // === {"result":"ok"} ===
            result = value.getString(true);
        }
        else if (currentName.equals("time"))
        {
            time = value.getLong();
        }
        else if (currentName.equals("error"))
        {
            error = value.getString(true);
        }
        else if (currentName.equals("error_detail"))
        {
            errorDetail = value.getString(true);
        }
        return true;
    }

    @Override
    public boolean endObject(int level)
    {
        if (1 == level)
        {
            parser.popHandler();
        }
        return true;
    }
}
