/*
 * Turns a stream of event objects into ticket changes recorded on the parent envelope. Each
 * depth-2 object supplies t, pid and n values and a v subtree. The v key pushes a JsonTreeBuilder
 * that collects the subtree, and when the object closes handleItem receives its root. Events with
 * value type 64 go to leftMembers and the rest to joinedMembers and the ticket's notes, while
 * pid-0 events also set ticket or user fields, or has-flags, by event name.
 */
package com.briroto.android.net;

import com.briroto.android.core.ValueMap;
import com.briroto.android.hal.PhoneUtil;
import com.briroto.android.json.JsonBuildState;
import com.briroto.android.json.JsonTreeBuilder;
import com.briroto.android.json.JsonValueReader;

public class TicketEventParser extends ApiResponse
{
    /**
     * Leaves m_parent unset; only the two-argument form links events to an envelope.
     */
    public TicketEventParser()
    {
    }

    public TicketEventParser(JsonBuildState parser, TicketEnvelopeParser parent)
    {
        this.parser = parser;
        m_parent = parent;
    }

    public void handleItem(ValueMap vm)
    {
        if (null != vm)
        {
            com.briroto.android.api.TicketEntry entry = new TicketEntryImpl(m_timestamp, m_pid, m_eventName, vm);
            // Type 64 splits the stream: such entries are recorded as left and do not update the
            // ticket's notes.
            boolean left = (64 == vm.getType());

            if (left)
            {
                m_parent.leftMembers.addElement(entry);
            }
            else
            {
                m_parent.joinedMembers.addElement(entry);
                m_parent.ticketData.updateNote(m_pid, m_eventName, vm);
            }

            // Only pid-0 events change ticket and user fields here; other pids reach only the
            // lists and notes above.
            if (0 == m_pid)
            {
                // For a type-64 event no value is applied; the matching has-flag is set instead,
                // so TicketSyncTask copies that field even though nothing was parsed for it.
                if (left)
                {
                    if (m_eventName.equals("message"))
                    {
                        m_parent.hasMessage = true;
                    }
                    else if (m_eventName.equals("destination"))
                    {
                        m_parent.hasDestination = true;
                    }
                    else if (m_eventName.equals("app"))
                    {
                        m_parent.hasApp = true;
                    }
                    else if (m_eventName.equals("eta"))
                    {
                        m_parent.hasEta = true;
                    }
                    else if (m_eventName.equals("route"))
                    {
                        m_parent.hasRoute = true;
                    }
                }
                else if (m_eventName.equals("end_time"))
                {
                    // end_time and start_time read the event value directly as a long, unlike the
                    // keyed lookups below.
                    m_parent.ticketData.setActiveFlag(vm.getLong(), true);
                }
                else if (m_eventName.equals("message"))
                {
                    m_parent.ticketData.setMessage(vm.getString());
                }
                else if (m_eventName.equals("destination"))
                {
                    double lat = vm.getDouble(PhoneUtil.toKey("lat"));
                    double lng = vm.getDouble(PhoneUtil.toKey("lng"));
                    String name = vm.getString(PhoneUtil.toKey("name"));
                    PlaceImpl place = new PlaceImpl(lat, lng, name);
                    m_parent.ticketData.setPlace(place);
                }
                else if (m_eventName.equals("app"))
                {
                    String name = vm.getString(PhoneUtil.toKey("name"));
                    String url = vm.getString(PhoneUtil.toKey("icon"));
                    m_parent.ticketData.addListener(new NamedEndpoint(name, url));
                }
                else if (m_eventName.equals("eta"))
                {
                    long eta = vm.getLong(PhoneUtil.toKey("eta"));
                    long timestamp = vm.getLong(PhoneUtil.toKey("eta_ts"));
                    // A zero eta_ts falls back to the event's t value. Example: eta_ts 0 with t
                    // 1700 gives a range start of 1700 and end eta.
                    m_parent.ticketData.setRange(timestamp != 0 ? timestamp : m_timestamp, eta);
                }
                else if (m_eventName.equals("route"))
                {
                    int src = (int)vm.getLong(PhoneUtil.toKey("src"));
                    int dist = (int)vm.getLong(PhoneUtil.toKey("distance"));
                    String encodedStr = vm.getString(PhoneUtil.toKey("points"));
                    // The points string is decoded as a polyline. src becomes the track source and
                    // distance is passed to removeAt. When decoding yields null the status is
                    // still set, to null.
                    TicketList tl = (TicketList)PolylineCodec.decodePath(encodedStr);
                    if (tl != null)
                    {
                        tl.setSource(src);
                        tl.removeAt(dist);
                    }
                    m_parent.ticketData.setStatus(tl);
                }
                else if (m_eventName.equals("start_time"))
                {
                    m_parent.ticketData.setStartTime(vm.getLong());
                }
                else if (m_eventName.equals("name"))
                {
                    m_parent.user.setNickname(vm.getString());
                }
                else if (m_eventName.equals("avatar"))
                {
                    ((Destination)m_parent.user.getImage()).setUrl(vm.getString());
                }
                else if (m_eventName.equals("owner"))
                {
                    m_parent.user.setTitle(vm.getString());
                }
            }
        }
    }

    @Override
    public boolean key(int depth, String key)
    {
        currentName = key;
        // Only a v key directly inside an event object starts subtree capture, and the builder is
        // given the current depth.
        if ((2 == depth) && currentName.equals("v"))
        {
            m_vm = new JsonTreeBuilder(parser, depth);
            parser.pushHandler(m_vm);
        }
        return true;
    }

    @Override
    public boolean startObject(final int depth)
    {
        if (2 == depth)
        {
            // pid is reset for each event, so an event without a pid key counts as pid 0. t and n
            // are not reset and carry over from the previous event.
            m_pid = 0;
        }
        return true;
    }

    @Override
    public boolean endObject(int depth)
    {
        if (2 == depth)
        {
            // Events without a v key produce no entry, and clearing m_vm keeps the next event from
            // reusing this subtree.
            if (null != m_vm)
            {
                handleItem(m_vm.getRoot());
                m_vm = null;
            }
        }
        return true;
    }

    @Override
    public boolean value(int depth, JsonValueReader value)
    {
        if (2 == depth)
        {
            if (currentName.equals("t"))
            {
                m_timestamp = value.getLong();
            }
            else if (currentName.equals("pid"))
            {
                m_pid = value.getLong();
            }
            else if (currentName.equals("n"))
            {
                m_eventName = value.getString(true);
            }
        }
        return true;
    }

    @Override
    public boolean endArray(int depth)
    {
        if (1 == depth)
        {
            // Depth 1 closes the events array routed here by TicketEnvelopeParser, which returns
            // control to it.
            parser.popHandler();
        }
        return true;
    }

    /**
     * The current event's t, pid and n, overwritten as the values arrive.
     */
    protected long m_timestamp;
    protected long m_pid;
    protected String m_eventName;

    private TicketEnvelopeParser m_parent;
    private JsonTreeBuilder m_vm;
}
