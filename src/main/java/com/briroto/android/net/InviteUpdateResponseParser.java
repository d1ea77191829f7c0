/*
 * Collects the flat fields of an invite-update reply into the inherited result, time, error and
 * errorDetail fields, ignoring any other key. It hands control back to the enclosing parser when
 * the top-level object closes.
 */
package com.briroto.android.net;

import com.briroto.android.json.JsonValueReader;

class InviteUpdateResponseParser extends ApiResponse
{
    @Override
    public boolean value(int depth, JsonValueReader value)
    {
        if (currentName.equals("result"))
        {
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
    public boolean endObject(int depth)
    {
        // Depth 1 is the reply's outermost object, so closing it ends this handler's turn.
        if (1 == depth)
        {
            parser.popHandler();
        }

        return true;
    }
}
