package com.briroto.android.net;

import com.briroto.android.lite.GTicketLite;

// Private class used to extract the lite ticket instance.
class TicketExtractor implements Converter
{

    /*
     * Converter
     */
    
    public Object convert(Object src)
    {
        // src must be a full API Ticket; anything else throws ClassCastException.
        return extract((com.briroto.android.api.Ticket)src);
    }
    
    /*
     * TicketExtractor
     */
    
    public GTicketLite extract(com.briroto.android.api.Ticket ticket)
    {
        // Returns null for tickets that have no lite ticket stored under this key.
        return (GTicketLite)ticket.getValue(281474976714753L);
    }
    
}
