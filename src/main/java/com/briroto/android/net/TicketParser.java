/*
 * Parses a single ticket description into a fresh TicketImpl and its owner's Participant. Depth-3
 * values set owner fields and the ticket's duration, end time and message. Depth-4 objects keyed
 * destination or recipient collect name, type, address and coordinates in scratch fields, which
 * endObject turns into a place or an added InviteRecord. The handler pops itself when the object
 * at its close depth ends.
 */
package com.briroto.android.net;

import com.briroto.android.json.JsonBuildState;
import com.briroto.android.json.JsonHandlerAdapter;
import com.briroto.android.json.JsonValueReader;

class TicketParser extends JsonHandlerAdapter
{
    /**
     * Results that the caller reads once parsing has ended.
     */
    public PrivateTicket ticket;
    public Participant user;

    public TicketParser(JsonBuildState listener, int closeDepth)
    {
        m_listener = listener;
        m_closeDepth = closeDepth;

        user = new ParticipantImpl();
        ticket = new TicketImpl(false);

        m_isDestination = false;
        m_isRecipient = false;
        // NaN marks coordinates that have not been seen yet.
        m_lat = Double.NaN;
        m_lng = Double.NaN;
    }

    @Override
    public boolean key(int depth, String key)
    {
        m_currentKey = key;
        return true;
    }

    @Override
    public boolean endMember(int depth)
    {
        return true;
    }

    @Override
    public boolean startObject(final int depth)
    {
        if (4 == depth)
        {
            // The name, type, address and coordinates are cleared per nested object so one
            // object's fields don't leak into the next.
            m_name = null;
            m_type = null;
            m_address = null;
            m_lat = Double.NaN;
            m_lng = Double.NaN;
            // The flags change only for destination and recipient keys; any other key leaves them
            // as the previous object set them.
            if (m_currentKey.equals("destination"))
            {
                m_isDestination = true;
                m_isRecipient = false;
            }
            else if (m_currentKey.equals("recipient"))
            {
                m_isDestination = false;
                m_isRecipient = true;
            }
        }
        return true;
    }

    @Override
    public boolean endObject(int depth)
    {
        if (4 == depth)
        {
            if (m_isDestination)
            {
                // A missing lat or lng stays NaN and a missing name stays null in the place.
                ticket.setPlace(new PlaceImpl(m_lat, m_lng, m_name));
            }
            else if (m_isRecipient)
            {
                // Without a "type" key m_type is null here, and the type is 0.
                int type = (null != m_type) ? InviteRecord.nameToType(m_type) : 0;
                ticket.addMember(new InviteRecord(type, m_name, m_address));
            }
        }
        else if (depth == m_closeDepth)
        {
            // Closing the object at the depth set by the caller returns control to the enclosing
            // handler.
            m_listener.popHandler();
        }
        return true;
    }

    @Override
    public boolean value(int depth, JsonValueReader value)
    {
        switch (depth)
        {
            case 3:
                if (m_currentKey.equals("id"))
                {
                    // The id key feeds setTitle, the same setter TicketEventParser uses for an
                    // owner event and TicketSyncTask uses to restore the user id.
                    user.setTitle(value.getString(true));
                }
                else if (m_currentKey.equals("name"))
                {
                    user.setNickname(value.getString(false));
                }
                else if (m_currentKey.equals("avatar"))
                {
                    ((Destination)user.getImage()).setUrl(value.getString(false));
                }
                else if (m_currentKey.equals("duration"))
                {
                    // The duration is narrowed to int, so values outside int range wrap.
                    ticket.setDuration((int)value.getLong());
                }
                else if (m_currentKey.equals("end_time"))
                {
                    // end_time is passed to setActiveFlag with true, as the envelope's end_time
                    // event is.
                    ticket.setActiveFlag(value.getLong(), true);
                }
                else if (m_currentKey.equals("message"))
                {
                    ticket.setMessage(value.getString(false));
                }
                break;

            case 4:
                // Depth-4 keys only fill the scratch fields; nothing reaches the ticket until the
                // object closes.
                if (m_currentKey.equals("name"))
                {
                    m_name = value.getString(false);
                }
                else if (m_currentKey.equals("lat"))
                {
                    m_lat = value.getDouble();
                }
                else if (m_currentKey.equals("lng"))
                {
                    m_lng = value.getDouble();
                }
                else if (m_currentKey.equals("type"))
                {
                    m_type = value.getString(true);
                }
                else if (m_currentKey.equals("address"))
                {
                    m_address = value.getString(false);
                }
                break;
        }

        return true;
    }

    private JsonBuildState m_listener;
    private String m_currentKey;
    private int m_closeDepth;
    private boolean m_isDestination;
    private boolean m_isRecipient;
    private String m_name;
    private String m_type;
    private String m_address;
    private double m_lat;
    private double m_lng;
}
