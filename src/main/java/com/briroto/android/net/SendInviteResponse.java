package com.briroto.android.net;

import com.briroto.android.json.JsonValueReader;

class SendInviteResponse extends ApiResponse
{
    public SendInviteResponse()
    {
        m_createdTime = 0;
        // Defaults to 4 so a response without a status field counts as sent.
        m_state = 4;
    }

    @Override
    public boolean endObject(int level)
    {
        // Level 1 closes the top-level object; the parser then returns to the previous handler.
        if (1 == level)
        {
            m_parser.popHandler();
        }
        return true;
    }

    @Override
    public boolean value(int level, JsonValueReader value)
    {
        switch (level)
        {
            // Level 1 holds only the result; the invite fields are nested one level deeper.
            case 1:
            {
                // === {"result":"ok"} ===
                if (m_currentName.equals("result"))
                {
                    m_result = value.getString(true);
                }
                break;
            }
            case 2:
            {
                if (m_currentName.equals("id"))
                {
                    m_code = value.getString(true);
                }
                else if (m_currentName.equals("status"))
                {
                    // Unknown status names map to 0.
                    m_state = InviteRecord.statusFromName(value.parseString(true));
                }
                else if (m_currentName.equals("url"))
                {
                    m_url = value.getString(true);
                }
                else if (m_currentName.equals("text"))
                {
                    m_text = value.getString(true);
                }
                else if (m_currentName.equals("created"))
                {
                    m_createdTime  = value.getLong();
                }
                else if (m_currentName.equals("time"))
                {
                    m_time = value.getLong();
                }
                else if (m_currentName.equals("error"))
                {
                    m_error  = value.getString(true);
                }
                else if (m_currentName.equals("error_detail"))
                {
                    m_errorDetail = value.getString(true);
                }
                break;
            }
        }
        return true;
    }

    public String m_code;
    public String m_url;
    public String m_text;
    public long m_createdTime;
    public int m_state;
}
