/*
 * Reads the recipients array of a ticket envelope, building one InviteRecord per depth-4 object
 * from its id, type, name and address keys. Objects that carried a type key are added as members
 * of the parent's ticket data. Those without one go into the parent's invites list, which
 * TicketSyncTask later matches against existing invites by token. The handler pops itself when the
 * array at its close depth ends.
 */
package com.briroto.android.net;

import com.briroto.android.hal.PhoneUtil;
import com.briroto.android.json.JsonBuildState;
import com.briroto.android.json.JsonHandlerAdapter;
import com.briroto.android.json.JsonValueReader;

class RecipientParser extends JsonHandlerAdapter
{
    public RecipientParser(JsonBuildState listener, int closeDepth, TicketEnvelopeParser parent)
    {
        m_listener = listener;
        m_closeDepth = closeDepth;
        m_parent = parent;
    }

    @Override
    public boolean key(int depth, String key)
    {
        // Only the latest key is kept; value reads it to choose which field to set.
        m_currentKey = key;
        return true;
    }

    @Override
    public boolean startObject(final int depth)
    {
        if (4 == depth)
        {
            // A fresh record and a cleared type flag for each object keep one recipient's fields
            // out of the next.
            m_recipient = new InviteRecord();
            m_hasType = false;
        }
        return true;
    }

    @Override
    public boolean endObject(int depth)
    {
        if (4 == depth)
        {
            // The presence of a type key alone picks the destination list, whatever value
            // nameToType returned for it.
            if (m_hasType)
            {
                m_parent.ticketData.addMember(m_recipient);
            }
            else
            {
                m_parent.invites.addElement(m_recipient);
            }

            m_recipient = null;
        }
        return true;
    }

    @Override
    public boolean value(int depth, JsonValueReader value)
    {
        // Keys at any other depth are ignored.
        if (4 == depth)
        {
            if (m_currentKey.equals("id"))
            {
                long id = value.getLong();
                m_recipient.setCode(PhoneUtil.toString(id));
            }
            else if (m_currentKey.equals("type"))
            {
                String type = value.parseString(true);
                m_recipient.setType(InviteRecord.nameToType(type));
                m_hasType = true;
            }
            else if (m_currentKey.equals("name"))
            {
                m_recipient.setName(value.getString(false));
            }
            else if (m_currentKey.equals("address"))
            {
                m_recipient.setAddress(value.getString(false));
            }
        }

        return true;
    }

    @Override
    public boolean endArray(int depth)
    {
        if (m_closeDepth == depth)
        {
            m_listener.popHandler();
        }
        return true;
    }

    private JsonBuildState m_listener;
    private String m_currentKey;
    private int m_closeDepth;

    private PrivateInvite m_recipient;
    private boolean m_hasType;

    private TicketEnvelopeParser m_parent;
}
