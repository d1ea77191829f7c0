/*
 * Turns the outcome of an asynchronous send into a call to SendInviteRequest.resend. A result
 * passes on only its success flag, and a timeout counts as a failure.
 */
package com.briroto.android.net;

import com.briroto.android.core.GCommon;
import com.briroto.android.hal.RequestListener;

class InviteSendCallback implements RequestListener
{
    public InviteSendCallback(SendInviteRequest owner)
    {
        m_owner = owner;
    }

    @Override
    public void onResult(boolean success, int code, String message, GCommon data)
    {
        m_owner.resend(success);
    }

    @Override
    public void onTimeout()
    {
        m_owner.resend(false);
    }

    private SendInviteRequest m_owner;
}
