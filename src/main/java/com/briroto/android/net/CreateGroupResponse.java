/*
 * Handles the streamed JSON answer to a create-group request. value() stores "result" when
 * whichValue is 1, and "id", "time", "error" and "error_detail" when it is 2. endObject removes
 * this handler from the parser once the object at level 1 closes.
 */
package com.briroto.android.net;

import com.briroto.android.json.JsonValueReader;

class CreateGroupResponse extends ApiResponse
{
    public String groupId;

    /*
     * Internal implementation
     */

    @Override
    public boolean value(int whichValue, JsonValueReader jvr)
    {
        switch (whichValue)
        {
            case 1:
                if (currentName.equals("result"))
                {
                    result = jvr.getString(true);
                }
                break;

            case 2:
                if (currentName.equals("id"))
                {
                    groupId = jvr.getString(true);
                }
                else if (currentName.equals("time"))
                {
                    time = jvr.getLong();
                }
                else if (currentName.equals("error"))
                {
                    error = jvr.getString(true);
                }
                else if (currentName.equals("error_detail"))
                {
                    errorDetail = jvr.getString(true);
                }
                break;
        }
        // Names not matched above are ignored, and the call still returns true.
        return true;
    }

    @Override
    public boolean endObject(int level)
    {
        // Close loop if necessary.
        if (1 == level)
        {
            // Release the parser.
            parser.popHandler();
        }
        return true;
    }

}
