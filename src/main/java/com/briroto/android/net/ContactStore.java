/*
 * Keeps Invite contacts that can be added, found by name, listed, or removed by object or by
 * index. It also takes BrirotoClient callbacks and has an active switch and stop.
 */
package com.briroto.android.net;

import com.briroto.android.api.BrirotoClient;
import com.briroto.android.api.Invite;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;

public interface ContactStore extends GCommon
{
    void addContact(Invite contact);
    void addItem(BrirotoClient callback);
    GArray<Invite> findByName(String name);
    GArray<Invite> getContacts();
    void removeAt(int index);
    boolean removeContact(Invite contact);
    void setActive(boolean active);
    void stop();
}
