/*
 * Fills account credentials and the common response fields from a streamed JSON object. The parser
 * calls value() for each member, and value() picks the target field by the member name held in the
 * inherited currentName. When the object closes, endObject() hands control back to the previous
 * handler.
 */
package com.briroto.android.net;

import com.briroto.android.hal.PhoneUtil;
import com.briroto.android.json.JsonValueReader;

class AccountParser extends ApiResponse
{
    public String accountId = PhoneUtil.emptyString();
    public String accountPassword = PhoneUtil.emptyString();

    @Override
    public boolean value(int index, JsonValueReader reader)
    {
        if (currentName.equals("result"))
        {
            result = reader.getString(true);
        }
        else if (currentName.equals("id"))
        {
            accountId = reader.getString(true);
        }
        else if (currentName.equals("password"))
        {
            accountPassword = reader.getString(true);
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
        return true;
    }

    @Override
    public boolean endObject(int event)
    {
        //  Leaving the top-level object hands control back to the previous handler.
        if (1 == event)
        {
            parser.popHandler();
        }
        return true;
    }
}
