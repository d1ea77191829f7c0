/*
 * Holds the results of parsing one ticket envelope and routes its sub-arrays to dedicated
 * handlers. At depth 3, a properties or data array pushes a TicketEventParser, a recipients array
 * a RecipientParser, and a location array a LocationTrackParser. Each child writes into this
 * object's public fields, which TicketSyncTask reads after parsing. The only value read here is
 * next at depth 2, stored as the ticket's expiry, and the handler pops itself when the object at
 * its close depth ends.
 */
package com.briroto.android.net;

import com.briroto.android.api.TicketEntry;
import com.briroto.android.api.Invite;
import com.briroto.android.hal.PhoneUtil;
import com.briroto.android.hal.VectorArray;
import com.briroto.android.json.JsonBuildState;
import com.briroto.android.json.JsonHandlerAdapter;
import com.briroto.android.json.JsonValueReader;

class TicketEnvelopeParser extends JsonHandlerAdapter
{
    public TicketEnvelopeParser(JsonBuildState listener, int closeDepth)
    {
        m_listener = listener;
        m_closeDepth = closeDepth;

        user = new ParticipantImpl();
        ticketData = new TicketImpl(true);

        // The has-flags start false and are set by TicketEventParser for pid-0 events whose value
        // type is 64. TicketSyncTask then copies the matching field even when no value was parsed.
        hasProperties = false;
        hasMessage = false;
        hasDestination = false;
        hasApp = false;
        hasEta = false;
        hasRoute = false;
        joinedMembers = new VectorArray<TicketEntry>();
        leftMembers = new VectorArray<TicketEntry>();
        invites = new VectorArray<Invite>();
    }

    @Override
    public boolean key(int depth, String key)
    {
        m_currentKey = key;
        return true;
    }

    @Override
    public boolean value(int depth, JsonValueReader value)
    {
        switch (depth)
        {
            case 2:
                if (m_currentKey.equals("next"))
                {
                    ticketData.setExpiry(value.getLong());
                }
                break;
        }

        return true;
    }

    @Override
    public boolean startArray(final int depth)
    {
        if (3 == depth)
        {
            // Properties and data arrays are parsed the same way, but only properties sets
            // hasProperties, which lets TicketSyncTask compare and reset the invite set.
            boolean isProperties = m_currentKey.equals("properties");
            if (isProperties || m_currentKey.equals("data"))
            {
                hasProperties = hasProperties || isProperties;
                // Unlike the other children, the event parser is pushed with pushHandlerAt at 1
                // and gets no close depth; it pops itself when an array at depth 1 ends.
                m_listener.pushHandlerAt(new TicketEventParser(m_listener, PhoneUtil.wrapThis(this)), 1);
            }
            else if (m_currentKey.equals("recipients"))
            {
                // The current depth becomes the child's close depth, so the child pops itself when
                // this same array ends.
                m_listener.pushHandler(new RecipientParser(
                    m_listener,
                    depth,
                    PhoneUtil.wrapThis(this)));
            }
            else if (m_currentKey.equals("location"))
            {
                m_listener.pushHandler(new LocationTrackParser(
                    m_listener,
                    depth,
                    PhoneUtil.wrapThis(this)));
            }
        }
        return true;
    }

    @Override
    public boolean endObject(int depth)
    {
        if (depth == m_closeDepth)
        {
            m_listener.popHandler();
        }
        return true;
    }

    private JsonBuildState m_listener;
    private String m_currentKey;
    private int m_closeDepth;

    /**
     * Public results, filled during parsing by this class and its child handlers.
     */
    public Participant user;
    public PrivateTicket ticketData;
    public boolean hasProperties;
    public boolean hasMessage;
    public boolean hasDestination;
    public boolean hasApp;
    public boolean hasEta;
    public boolean hasRoute;
    public VectorArray<TicketEntry> joinedMembers;
    public VectorArray<TicketEntry> leftMembers;
    public VectorArray<Invite> invites;
}
