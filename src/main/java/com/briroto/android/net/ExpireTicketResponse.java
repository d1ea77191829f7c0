/*
 * Collects the expire reply's result, end_time, time and error fields as the JSON parser hands
 * each value to it. It pops itself off the parser when the top-level object closes.
 */
package com.briroto.android.net;

import com.briroto.android.json.JsonValueReader;

class ExpireTicketResponse extends ApiResponse
{
    public ExpireTicketResponse()
    {
        endTime = 0;
    }

    @Override
    public boolean value(int evalParent, JsonValueReader reader) {
        if (currentName.equals("result")) {
            result = reader.getString(true);
        } else if (currentName.equals("end_time")) {
            endTime = reader.getLong();
        } else if (currentName.equals("time")) {
            time = reader.getLong();
        } else if (currentName.equals("error")) {
            error = reader.getString(true);
        } else if (currentName.equals("error_detail")) {
            errorDetail = reader.getString(true);
        }
        return true;
    }

    @Override
    public boolean endObject(int evalParent) {
        if (1 == evalParent) {
            parser.popHandler();
        }
        return true;
    }

    /**
     * Defaults to 0, which ExpireTicketRequest reads as meaning no end time was supplied.
     */
    public long endTime = 0L;
}
