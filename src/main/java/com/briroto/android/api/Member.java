/*
 * Observable session member that exposes a nickname and an id, its tickets looked up by tag, by
 * name or as the current one, a location fix and an image.
 */
package com.briroto.android.api;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GDrawable;
import com.briroto.android.core.LocationFix;

public interface Member extends GObservable
{
    boolean isMe();

    String getNickname();
    String getId();

    GArray<Ticket> getTickets();
    Ticket getTicket(long tag);
    Ticket getTicketByName(String email);
    Ticket getCurrentTicket();

    LocationFix getLocation();

    ImageResource getImage();
    boolean setNamedImage(String address, GDrawable namedImage);

    boolean hasTickets();
}
