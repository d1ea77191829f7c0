package com.briroto.android.net;

import com.briroto.android.json.JsonValueReader;

class DeleteInviteResponse extends ApiResponse
{
    /**
     * Matches field names at any nesting level, so a nested "result" or "error" overwrites the
     * top-level one.
     */
    @Override
    public boolean value(int level, JsonValueReader value)
    {
        if (m_currentName.equals("result"))
        {
            // === {"result":"ok"} ===
            m_result = value.getString(true);
        }
        else if (m_currentName.equals("time"))
        {
            m_time = value.getLong();
        }
        else if (m_currentName.equals("error"))
        {
            m_error = value.getString(true);
        }
        else if (m_currentName.equals("error_detail"))
        {
            m_errorDetail = value.getString(true);
        }
        return true;
    }

    @Override
    public boolean endObject(int level)
    {
        // Level 1 closes the top-level object and hands parsing back to the previous handler.
        if (1 == level)
        {
            m_parser.popHandler();
        }
        return true;
    }
}
