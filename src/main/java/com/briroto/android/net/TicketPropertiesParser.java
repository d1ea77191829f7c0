/*
 * Applies ticket property events to a ticket as the parser delivers each item. Every non-null item
 * is stored through updateNote under the current pid and event name. For pid 0, a "message" sets
 * the ticket message and a "destination" builds a place from lat, lng and name. An "app" builds a
 * named endpoint from name and icon and adds it as a listener.
 */
package com.briroto.android.net;

import com.briroto.android.core.ValueMap;
import com.briroto.android.hal.PhoneUtil;
import com.briroto.android.json.JsonBuildState;

class TicketPropertiesParser extends TicketEventParser
{
	public TicketPropertiesParser(JsonBuildState p, PrivateTicket ticket)
    {
        parser  = p;
        this.ticket = ticket;
    }

    @Override
	public void handleItem(ValueMap value) {
    	// Null items are ignored entirely, so neither updateNote nor the pid 0 handling runs for
    	// them.
    	if (value != null) {
            ticket.updateNote(m_pid, m_eventName, value);
            if (0 == m_pid) {
                if (m_eventName.equals("message")) {
                    ticket.setMessage(value.getString());
                } else if (m_eventName.equals("destination")) {
                    double lat = value.getDouble(PhoneUtil.wrap("lat"));
                    double lng = value.getDouble(PhoneUtil.wrap("lng"));
                    String name = value.getString(PhoneUtil.wrap("name"));
                    PlaceImpl destination = new PlaceImpl(lat, lng, name);
                    ticket.setPlace(destination);
                } else if (m_eventName.equals("app")) {
                    String name = value.getString(PhoneUtil.wrap("name"));
                    String icon = value.getString(PhoneUtil.wrap("icon"));

                    // Create an endpoint from the application's name and icon.
                    NamedEndpoint endpoint = new NamedEndpoint(name, icon);

                    // Set the application for this ticket.
                    ticket.addListener(endpoint);
                }
            }
    	}
	}

    // Currently processed ticket.
    private PrivateTicket ticket;
}
