/*
 * Creates an invite on the server and then acts on the reply. A caller or subclass first sets the
 * protected fields: session, invite, listener, request id, event codes and text. It then calls
 * prepare, which decides whether the server or the device delivers the invite. buildUrl builds the
 * request, and SendInviteResponse fills m_response. processResponse stores the server's code, URL,
 * text and time on the invite, sets its state and reports one of three event codes. For an SMS
 * sent from the device, InviteSendCallback later calls resend. appendExtras, appendFooter and
 * onSuccess are empty hooks.
 */
package com.briroto.android.net;

import com.briroto.android.api.GObservable;
import com.briroto.android.hal.DeviceUtil;
import com.briroto.android.hal.PhoneUtil;

class SendInviteRequest extends ResponseAdapter
{
    public SendInviteRequest()
    {
        // The same object goes into the inherited response field, so the parser and this class
        // share one instance.
        response = m_response = new SendInviteResponse();
    }

    /**
     * Called by buildUrl right after the scheme and base and before the query string, so a
     * subclass can add the request path here.
     */
    public void appendExtras(StringBuilder builder)
    {
    }
    /**
     * Called after all invite fields and before the oauth token, so extra query parameters added
     * here sit between them.
     */
    public void appendFooter(StringBuilder builder)
    {
    }
    /**
     * Called at the end of every successful processResponse, after the invite's state and the
     * listener have been updated.
     */
    public void onSuccess()
    {
    }

    /**
     * Must run before buildUrl and processResponse, because it fills the type, the server-send
     * flag and the copied fields they read. It also puts the invite in state 1.
     */
    public void prepare()
    {
        m_invite.setState(1);
        m_inviteType = m_invite.getType();

        // Start from the default for the type, then refine it per type
        m_isServerSend = InviteRecord.isServerSend(m_inviteType);
        switch (m_inviteType)
        {
            case 3: // sms
            {
                int sendMode = m_session.getMode();
                // For sms, getMaxTickets picks the rule and getMode is its input. A value of 1
                // means server send unless the mode is 1; 2 means server send only in mode 3; 3
                // always means server send; any other value keeps false. For example,
                // getMaxTickets 2 with mode 1 gives a client send.
                switch (m_session.getMaxTickets())
                {
                    case 1:
                    {
                        m_isServerSend = (1 != sendMode);
                        break;
                    }
                    case 2:
                    {
                        m_isServerSend = (3 == sendMode);
                        break;
                    }
                    case 3:
                    {
                        m_isServerSend = true;
                        break;
                    }
                }
                break;
            }
            case 4: // twitter
            {
                InviteListener source = m_session.getSharing();
                m_consumerKey = source.getInviteCode();
                m_consumerSecret = source.getInviteUrl();
                m_oauthToken = source.getSenderName();
                m_oauthTokenSecret = source.getSenderId();
                // Server send needs all four values from the session's sharing source. If any one
                // is empty, the client sends the invite instead.
                m_isServerSend = (PhoneUtil.isEmpty(m_consumerKey) ||
                                  PhoneUtil.isEmpty(m_consumerSecret) ||
                                  PhoneUtil.isEmpty(m_oauthToken) ||
                                  PhoneUtil.isEmpty(m_oauthTokenSecret)) ? false : true;
                break;
            }
            case 5: // facebook
            {
                InviteListener source = m_session.getSharing();
                m_data = source.getTicketId();
                // Facebook is server-sent only when the ticket id from the sharing source is
                // non-empty. buildUrl later passes it as the data parameter.
                m_isServerSend = PhoneUtil.isEmpty(m_data) ? false : true;
                break;
            }
        }

        // Copy the invite fields used to build the request
        m_name = m_invite.getName();
        // buildUrl writes these copies, so changes made to the invite after prepare do not reach
        // the URL.
        m_address = m_invite.getAddress();
        m_brand = m_invite.getDisplayName();
        m_visible = m_invite.isVisible();
    }

    //////////////////////////////////////////
    // ApiRequest
    //////////////////////////////////////////
    @Override
    public String buildUrl(String base, String oauthToken)
    {
        // Construct request path
        StringBuilder sb = new StringBuilder(256);
        if (null != base)
        {
            sb.append(AppConstants.getSecureScheme());
            sb.append(base);
        }
        appendExtras(sb);
        // The query always opens with the locale as language-country, followed by the type name
        // from InviteRecord.typeToName.
        sb.append("?locale="); // locale
        sb.append(DeviceUtil.getLanguageCode());
        sb.append('-');
        sb.append(DeviceUtil.getCountryCode());
        sb.append("&type="); // invite type
        sb.append(InviteRecord.typeToName(m_inviteType));
        // Append instruction fields (based on invite type)
        switch (m_inviteType)
        {
            case 4: // twitter
            {
                if (m_isServerSend)
                {
                    // The four credentials are joined into one string and URL-encoded as a whole.
                    // This keeps their own "&" and "=" inside the single data parameter instead of
                    // splitting the outer query.
                    StringBuilder dataBuilder = new StringBuilder(1024);
                    dataBuilder.append("consumer_key=");
                    dataBuilder.append(m_consumerKey);
                    dataBuilder.append("&consumer_secret=");
                    dataBuilder.append(m_consumerSecret);
                    dataBuilder.append("&oauth_token=");
                    dataBuilder.append(m_oauthToken);
                    dataBuilder.append("&oauth_token_secret=");
                    dataBuilder.append(m_oauthTokenSecret);
                    String data = dataBuilder.toString();
                    // Must be URL encoded
                    data = PhoneUtil.urlEncode(data);
                    sb.append("&data=");
                    sb.append(data);
                }
                break;
            }
            case 5: // facebook
            {
                if (m_isServerSend)
                {
                    sb.append("&data=");
                    sb.append(m_data);
                }
                break;
            }
        }
        // Tells the server whether it delivers the invite itself or only creates it for the device
        // to send.
        if (m_isServerSend)
        {
            sb.append("&send=server");
        }
        else
        {
            sb.append("&send=client");
        }

        // Optional fields are added only when non-empty, and the free-text values are URL-encoded.
        if (!PhoneUtil.isEmpty(m_address))
        {
            sb.append("&address=").append(PhoneUtil.urlEncode(m_address)); // address
        }

        // This is the name to associate with this address
        if (!PhoneUtil.isEmpty(m_name))
        {
            sb.append("&name=").append(PhoneUtil.urlEncode(m_name)); // name
        }

        // If the invite is explicitly set as visible, let the server know about it here
        if (m_visible)
        {
            sb.append("&visible=all"); // visible
        }

        // Text to be included in the invite
        if (!PhoneUtil.isEmpty(m_text))
        {
            sb.append("&text=");
            sb.append(PhoneUtil.urlEncode(m_text));
        }

        // Brand of the client
        if (!PhoneUtil.isEmpty(m_brand))
        {
            sb.append("&brand=").append(PhoneUtil.urlEncode(m_brand)); // brand
        }

        appendFooter(sb);
        if (null != oauthToken)
        {
            sb.append("&oauth_token=");
            sb.append(oauthToken);
        }

        return sb.toString();
    }

    @Override
    public boolean processResponse()
    {
        boolean success = false;
        // Success needs the result "ok" plus both an id and a url. If either is missing, the
        // invite goes to state 7 below.
        if (m_response.result.equals("ok") &&
            (m_response.m_code != null) &&
            (m_response.m_url != null))
        {
            m_invite.setCode(m_response.m_code); // id
            m_invite.setUrl(m_response.m_url); // url
            m_invite.setText(m_response.m_text); // text
            m_invite.setCreatedTime(m_response.m_createdTime); // created
            // When the server delivers, the invite takes the status the server reported. It is 4
            // when no status was given, from SendInviteResponse's default, and the listener gets
            // the alternate success code.
            if (m_isServerSend)
            {
                m_invite.setState(m_response.m_state); // status
                if (null != m_listener)
                {
                    m_listener.onEvent(m_session, m_requestId, m_altSuccessCode, m_listener);
                }
            }
            else
            {
                switch (m_inviteType)
                {
                    case 3: // sms
                    {
                        int sendMode = m_session.getMode();
                        // Send the actual SMS asynchronously
                        if (1 == sendMode)
                        {
                            // Setting state 3 and then calling startSending leaves the invite in
                            // state 2. resend requires state 2 before it finishes the invite when
                            // the callback fires.
                            m_invite.setState(3);
                            m_invite.startSending();
                            // If the sender refuses the request, finish(false) moves the invite to
                            // state 8 at once, provided the code is non-empty, and the failure
                            // code is reported. Otherwise the outcome arrives later through
                            // InviteSendCallback.
                            if (!m_session.getRequestSender().sendRequest(m_invite.getAddress(), m_invite.getText(), new InviteSendCallback(PhoneUtil.wrap(this))))
                            {
                                m_invite.finish(false);
                                if (null != m_listener)
                                {
                                    m_listener.onEvent(m_session, m_requestId, m_failureCode, m_listener);
                                }
                            }
                        }
                        else if (2 == sendMode)
                        {
                            // In mode 2 the invite is only marked state 3 and reported as a
                            // success. Other modes leave both the state and the listener
                            // untouched.
                            m_invite.setState(3);
                            if (null != m_listener)
                            {
                                m_listener.onEvent(m_session, m_requestId, m_successCode, m_listener);
                            }
                        }
                        break;
                    }
                    case 4: // twitter
                    case 5: // facebook
                    case 9: // clipboard
                    case 6: // link
                    case 8: // share
                    {
                        // Client-sent types other than sms are marked state 3 and reported as a
                        // success straight away.
                        m_invite.setState(3);
                        if (null != m_listener)
                        {
                            m_listener.onEvent(m_session, m_requestId, m_successCode, m_listener);
                        }
                        break;
                    }
                }
            }
            // Runs on every success path, including an SMS sent from the device whose delivery is
            // still pending.
            onSuccess();
            success = true;
        }
        else
        {
            // Stores the server's error detail, so the invite keeps the reason together with state
            // 7.
            m_invite.setError(m_response.errorDetail);
            m_invite.setState(7);
            if (null != m_listener)
            {
                m_listener.onEvent(m_session, m_requestId, m_failureCode, m_listener);
            }
            success = false;
        }
        return success;
    }
    @Override
    public void cancel()
    {
        // Replacing the response discards any partly parsed reply. Assigning both fields keeps the
        // parser and this class on the same object.
        response = m_response = new SendInviteResponse();
    }

    //////////////////////////////////////////
    // SendInviteRequest
    //////////////////////////////////////////
    public void resend(boolean success)
    {
        // Acts only while the session is started and the invite is still in state 2. A callback
        // that arrives after the invite has moved on, or after the session stopped, changes
        // nothing. Success maps to the alternate success code and failure to the failure code.
        if (m_session.isStarted() && (2 == m_invite.getState()))
        {
            m_invite.finish(success);
            if (null != m_listener)
            {
                m_listener.onEvent(m_session, m_requestId, (success) ? m_altSuccessCode : m_failureCode, m_listener);
            }
        }
    }

    protected Session m_session;
    protected String m_address;
    protected String m_text;
    protected GObservable m_listener;
    protected PrivateInvite m_invite;
    protected int m_requestId;
    protected int m_successCode;
    protected int m_altSuccessCode;
    protected int m_failureCode;
    protected int m_inviteType;

    private String m_name;
    private String m_brand;
    private boolean m_visible;
    private boolean m_isServerSend;

    private String m_consumerKey;
    private String m_consumerSecret;
    private String m_oauthToken;
    private String m_oauthTokenSecret;

    private String m_data;

    private SendInviteResponse m_response;
}
