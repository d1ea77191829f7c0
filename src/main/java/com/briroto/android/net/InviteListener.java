/*
 * Gives getters for invite code, invite URL, sender and ticket id, plus active state, a Session
 * binding and teardown methods.
 */
package com.briroto.android.net;

import com.briroto.android.api.Sharing;

/**
 * The single-type import makes Sharing here the api-package type, not the Sharing interface
 * declared in this package.
 */
interface InviteListener extends Sharing
{
    String getInviteCode();
    String getInviteUrl();
    String getSenderId();
    String getSenderName();
    String getTicketId();
    void setActive(boolean active);
    void setSession(Session session);
    void stop();
    void clearTwitterKeys();
}
