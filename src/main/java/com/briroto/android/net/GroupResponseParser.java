/*
 * Reads one group entry from a JSON stream. key remembers the latest field name, and value uses
 * it. At level 2 the "group" string goes into m_id. At level 3, id, name and avatar go into a
 * single Participant. endObject pops the handler once the object at the level chosen by the parent
 * closes. The parent then reads the public m_id and m_contact. A repeated key overwrites the
 * earlier value.
 */
package com.briroto.android.net;

import com.briroto.android.json.JsonBuildState;
import com.briroto.android.json.JsonHandlerAdapter;
import com.briroto.android.json.JsonValueReader;

class GroupResponseParser extends JsonHandlerAdapter
{
    public GroupResponseParser(JsonBuildState listener, int level)
    {
        // Remember our handler ref
        m_listener = listener;
        m_responseLevel = level;

        // Only one participant is created per parser, so one parser instance holds a single group
        // entry.
        m_contact = new ParticipantImpl();
    }

    @Override
    public boolean key(int level, String name)
    {
        m_fieldName = name;
        return true;
    }

    @Override
    public boolean endMember(int level)
    {
        return true;
    }

    @Override
    public boolean value(int level, JsonValueReader value)
    {
        // Only levels 2 and 3 are read, and values at any other depth are skipped. Their keys
        // still replace m_fieldName, so a later value is matched against the most recent key at
        // any level.
        switch (level)
        {
            case 2:
            {
                // === {"group":"..."} ===
                if (m_fieldName.equals("group"))
                {
                    m_id = value.getString(true);
                }
                break;
            }
            case 3:
            {
                // === {"id":"..."} ===
                if (m_fieldName.equals("id"))
                {
                    m_contact.setTitle(value.getString(true));
                }
                // === {"name":"xxx"} ===
                else if (m_fieldName.equals("name"))
                {
                    m_contact.setNickname(value.getString(false));
                }
                // === {"avatar":"..."} ===
                else if (m_fieldName.equals("avatar"))
                {
                    ((Destination)m_contact.getImage()).setUrl(value.getString(false));
                }
                break;
            }
        }
        return true;
    }

    @Override
    public boolean endObject(int level)
    {
        // If we've reached the end of the response level set by our parent, pop the stack
        if (level == m_responseLevel)
        {
            m_listener.popHandler();
        }
        return true;
    }

    public Participant m_contact;
    public String m_id;

    private JsonBuildState m_listener;
    private int m_responseLevel;
    private String m_fieldName;
}
