/*
 * Builds the request that reports an invite's delivery outcome to the server, and decides success
 * from the parsed reply. The constructor captures the invite's token and state once, so later
 * changes to the invite do not alter the URL. buildUrl writes them into an invites/<token>/update
 * path, and processResponse reads the result field that InviteUpdateResponseParser fills.
 */
package com.briroto.android.net;

import com.briroto.android.api.Invite;

class InviteUpdateRequest extends ResponseAdapter
{
    public InviteUpdateRequest(Session context, Invite invite)
    {
        m_context = context;
        m_invite = invite;

        // Set ID
        m_id = m_invite.getToken();
        m_state = m_invite.getState();

        // Configure processing
        m_response = new InviteUpdateResponseParser();
        // Both the subclass field and the inherited response field point at the same parser, so
        // whatever the base class parses into is what processResponse reads.
        response = m_response;
    }

    @Override
    public String buildUrl(String server, String token)
    {
        StringBuilder builder = new StringBuilder(256);
        // With a null server only the relative path is produced, starting at invites/.
        if (null != server)
        {
            builder.append(AppConstants.getSecureScheme());
            builder.append(server);
        }

        builder.append("invites/");
        builder.append(m_id);

        builder.append("/update?status=");
        // Only state 4 is reported as sent; every other state reports failed. Example: state 4 and
        // token abc give invites/<id>/update?status=sent&oauth_token=abc.
        if (4 == m_state)
        {
            builder.append("sent");
        }
        else
        {
            builder.append("failed");
        }

        if (null != token)
        {
            builder.append("&oauth_token=");
            builder.append(token);
        }

        return builder.toString();
    }

    @Override
    public boolean processResponse()
    {
        // The comparison is case-sensitive, so a result of OK or any other text counts as failure.
        return m_response.result.equals("ok");
    }

    /**
     * Cancels this request.
     */
    @Override
    public void cancel()
    {
        // Swapping in a fresh parser discards whatever the previous parser had collected, and it
        // keeps both references pointing at the same object.
        m_response = new InviteUpdateResponseParser();
        response = m_response;
    }

    private Session m_context;
    private Invite m_invite;
    private String m_id;
    private int m_state;
    private InviteUpdateResponseParser m_response;
}
