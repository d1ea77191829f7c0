/*
 * Exposes an Invite through the GInviteLite interface. Each getter here forwards straight to the
 * wrapped invite and stores nothing of its own.
 */
package com.briroto.android.net;

import com.briroto.android.api.Invite;
import com.briroto.android.lite.GInviteLite;

class InviteLiteAdapter implements GInviteLite
{
    public InviteLiteAdapter(Invite invite)
    {
        // The invite is kept by reference and must be non-null, because every getter dereferences
        // it.
        m_invite = invite;
    }

    @Override
    public int getType()
    {
        return m_invite.getType();
    }
    @Override
    public String getName()
    {
        return m_invite.getName();
    }
    @Override
    public String getAddress()
    {
        return m_invite.getAddress();
    }
    @Override
    public String getUrl()
    {
        return m_invite.getUrl();
    }
    @Override
    public long getCreatedTime()
    {
        return m_invite.getCreatedTime();
    }
    @Override
    public long getLastViewTime()
    {
        return m_invite.getLastViewTime();
    }
    @Override
    public int getViewers()
    {
        return m_invite.getViewers();
    }

    private Invite m_invite;
}
