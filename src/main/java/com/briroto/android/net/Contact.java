/*
 * Contact is the element type that GroupList and GroupListRequest hold. Its getters cover id,
 * name, description, colour, icon, owner and timestamps. It also keeps an AddressInfo list that
 * addItem extends and getItems returns, and can be marked read or unread.
 */
package com.briroto.android.net;

import com.briroto.android.api.ImageResource;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;

public interface Contact extends GCommon
{
    ImageResource getOwner();
    void addItem(AddressInfo member);
    long getId();
    String getName();
    String getDescription();
    String getColor();
    String getIconUrl();
    String getCreatedAt();
    String getUpdatedAt();
    String getOwnerName();
    String getOwnerId();
    GArray<AddressInfo> getItems();
    void markRead();
    void markUnread();
}
