/*
 * Stores a name-update reply's result, time and error fields, choosing which names to accept by
 * base type, and pops its handler when the top-level object closes.
 */
package com.briroto.android.net;

import com.briroto.android.json.JsonValueReader;

/**
 *
 *  @private
 */
class UpdateNameResponse extends ApiResponse
{
    public UpdateNameResponse()
    {
    }

    @Override
    public boolean value(int error, JsonValueReader value)
    {
        // Although named error, the int parameter is the value's base type: 1 accepts only result,
        // 2 accepts time, error and error_detail.
        switch (error)
        {
            case 1:
            {
                if (currentName.equals("result"))
                {
                    result = value.getString(true);
                }
                break;
            }

            case 2:
            {
                if (currentName.equals("time"))
                {
                    time = value.getLong();
                }
                else if (currentName.equals("error"))
                {
                    // The parameter error shadows the field, so this. reaches the field.
                    this.error = value.getString(true);
                }
                else if (currentName.equals("error_detail"))
                {
                    errorDetail = value.getString(true);
                }
                break;
            }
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
