/*
 * Deletes an invite on the server. The constructor reads the invite's token and puts the invite in
 * state 5. buildUrl turns the token into an "invites/<token>/delete" path. After the parser fills
 * the DeleteInviteResponse, processResponse moves the invite to state 6 or 9 and notifies the
 * dispatcher. The request and the parser must share one response object, so every place that
 * replaces it sets both m_response and the inherited response field.
 */
package com.briroto.android.net;

class DeleteInviteRequest extends ResponseAdapter
{
    public DeleteInviteRequest(Session session, PrivateTicket dispatcher, PrivateInvite invite)
    {
        m_session = session;
        m_dispatcher = dispatcher;
        m_invite = invite;
        // The token is read once here, so the URL keeps the id the invite had when the delete
        // began.
        m_inviteId = m_invite.getToken();
        m_invite.setState(5);
        m_response = new DeleteInviteResponse();
        response = m_response;
    }

    //////////////////////////////////////////
    // ApiRequest overrides
    //////////////////////////////////////////
    @Override
    public String buildUrl(String base, String oauthToken)
    {
        // Construct request path
        StringBuilder sb = new StringBuilder(256);
        // With a null base only the relative path is built, for example
        // "invites/abc/delete?oauth_token=t".
        if (null != base)
        {
            sb.append(AppConstants.getSecureScheme());
            sb.append(base);
        }
        sb.append("invites/");
        sb.append(m_inviteId);
        sb.append("/delete");
        if (null != oauthToken)
        {
            sb.append("?oauth_token=");
            sb.append(oauthToken);
        }
        return sb.toString();
    }

    @Override
    public boolean processResponse()
    {
        boolean success = true;
        // On "ok" the invite goes to state 6, is passed to setMember with true, and event 32768 is
        // sent. Any other result stores the error detail, sets state 9, sends event 65536 and
        // returns false.
        if (m_response.result.equals("ok"))
        {
            m_invite.setState(6);
            m_dispatcher.setMember(m_invite, true);
            m_dispatcher.onEvent(m_session, 4, 32768, m_dispatcher);
        }
        else
        {
            m_invite.setError(m_response.errorDetail);
            m_invite.setState(9);
            m_dispatcher.onEvent(m_session, 4, 65536, m_dispatcher);
            success = false;
        }
        return success;
    }
    @Override
    public void cancel()
    {
        m_response = new DeleteInviteResponse();
        response = m_response;
    }

    //////////////////////////////////////////
    // DeleteInviteRequest members
    //////////////////////////////////////////
    private Session m_session;
    private PrivateTicket m_dispatcher;
    private PrivateInvite m_invite;
    private String m_inviteId;
    private DeleteInviteResponse m_response;
}
