/*
 * Records result, time, error and error_detail by field name whatever the value's base type, since
 * the int argument is ignored, and pops its handler when the top-level object closes.
 */
package com.briroto.android.net;

import com.briroto.android.json.JsonValueReader;

/**
 *
 *  @private
 */
class PostMessageResponse extends ApiResponse
{
    public PostMessageResponse()
    {
    }

    @Override
    public boolean value(int error, JsonValueReader value)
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
            // The parameter named error shadows the field, so this. is needed to store into the
            // field.
            this.error = value.getString(true);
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
        switch (level)
        {
            case 1:
            {
                // up to the top level
                parser.popHandler();
                break;
            }
        }

        return true;
    }
}
