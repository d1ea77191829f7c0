/*
 * Parses the send-invite reply. At level 1 only the "result" key is read. Level 2 fills the invite
 * id, status, url, text and created time, plus the inherited time and error fields. The handler
 * pops itself when the top-level object ends.
 */
package com.briroto.android.net;

import com.briroto.android.json.JsonValueReader;

class SendInviteResponse extends ApiResponse
{
    public SendInviteResponse()
    {
        m_createdTime = 0;
        // Without a "status" key the state stays 4, which is what statusFromName gives for "sent".
        // An unrecognised status string gives 0.
        m_state = 4;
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

    @Override
    public boolean value(int level, JsonValueReader value)
    {
        // Keys are matched only at their expected depth, so an "error" at level 1 or a "result" at
        // level 2 is ignored.
        switch (level)
        {
            case 1:
            {
                // === {"result":"ok"} ===
                if (currentName.equals("result"))
                {
                    result = value.getString(true);
                }
                break;
            }
            case 2:
            {
                if (currentName.equals("id"))
                {
                    m_code = value.getString(true);
                }
                else if (currentName.equals("status"))
                {
                    m_state = InviteRecord.statusFromName(value.parseString(true));
                }
                else if (currentName.equals("url"))
                {
                    m_url = value.getString(true);
                }
                else if (currentName.equals("text"))
                {
                    m_text = value.getString(true);
                }
                else if (currentName.equals("created"))
                {
                    m_createdTime  = value.getLong();
                }
                else if (currentName.equals("time"))
                {
                    time = value.getLong();
                }
                else if (currentName.equals("error"))
                {
                    error  = value.getString(true);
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

    public String m_code;
    public String m_url;
    public String m_text;
    public long m_createdTime;
    public int m_state;
}
