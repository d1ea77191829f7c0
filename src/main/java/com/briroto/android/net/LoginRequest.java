package com.briroto.android.net;

import com.briroto.android.hal.PhoneUtil;

/**
 * Class for dealing with an authentication request to the
 * server.
 */
class LoginRequest extends ResponseAdapter
{
    /**
     * Constructor to build up the request.
     *
     * @param   session     Session object to use.
     * @param   id          Account id to communicate to server.
     * @param   password    Password to communicate to server.
     * @param   listener    Listener for dealing with responses.
     */
    public LoginRequest(Session session, String id, String password, LoginListener listener)
    {
        //  Set variables.
        m_session = session;
        // The settings are cast to SettingsStore, so the session must supply that type.
        m_settings = session.getSettings();
        m_listener = listener;
        m_apiKey = session.getApiKey();
        m_id = id;
        m_password = password;
        m_viewer = m_settings.getViewer();
        m_device = m_settings.getDeviceId();
        m_response = new LoginResponse();
        response = m_response;
    }

    /**
     * Method to construct a URL request.
     *
     * @param   host        Host to prefix, or null for a relative URL.
     * @param   basePath    Base path (not used).
     *
     * @return String url.
     */
    @Override
    public String buildUrl(String host, String basePath)
    {
        StringBuilder sb = new StringBuilder(256);
        // A null host yields a relative URL beginning at "account/login".
        if (host != null)
        {
            sb.append(AppConstants.getSecureScheme());
            sb.append(host);
        }
        sb.append("account/login?api_key=");
        // Every value is URL-encoded so characters such as '&' or '=' in a password cannot split
        // the query.
        sb.append(PhoneUtil.urlEncode(m_apiKey));

        sb.append("&id=");
        sb.append(PhoneUtil.urlEncode(m_id));
        sb.append("&password=");
        sb.append(PhoneUtil.urlEncode(m_password));

        sb.append("&device=");
        sb.append(PhoneUtil.urlEncode(m_device));

        // The viewer parameter is sent only when it is non-empty.
        if (!PhoneUtil.isEmpty(m_viewer))
        {
            sb.append("&viewer=");
            sb.append(PhoneUtil.urlEncode(m_viewer));
        }

        return sb.toString();
    }

    /**
     * Method to state whether this request is asynchronous or not.
     *
     * @return boolean result
     */
    @Override
    public boolean usesAgentHeader()
    {
        return true;
    }

    /**
     * Processes the server response and determines the
     * outcome for the operation.
     */
    @Override
    public boolean processResponse()
    {
        boolean updated = false;

        // Success needs both "ok" and a non-empty token; "ok" with an empty token is treated as an
        // error.
        if ((m_response.result.equals("ok")) && (!PhoneUtil.isEmpty(m_response.accessToken)))
        {
            //  Mark that we have a successful response.
            long expiration = m_session.getTime() + m_response.expiresIn - 60 * 1000;
            m_listener.onSuccess(m_response.accessToken, expiration);

            // A zero limit means the server sent none, so the stored setting is left unchanged.
            if (0 != m_response.maxTicketDuration)
            {
                updated = true;
                m_settings.setMaxTicketLength((int)m_response.maxTicketDuration);
            }

            if (0 != m_response.postRatePeriod)
            {
                updated = true;
                m_settings.setPointRefreshPeriod((int)m_response.postRatePeriod);
            }

            //  If we changed these properties save the content.
            if (updated)
            {
                m_settings.save();
            }

            // Success is returned even when no setting changed.
            updated = true;
        }
        else
        {
            // Access denied or bad API key
            if (m_response.error.equals("access_denied") || m_response.error.equals("api_key"))
            {
                // Errors map to codes: access or API key 1, credentials 16, anything else 32.
                m_listener.onError(1);
            }
            // Invalid credentials
            else if (m_response.error.equals("id") || m_response.error.equals("password") || m_response.error.equals("invalid_credentials"))
            {
                m_listener.onError(16);
            }
            // Unknown error
            else
            {
                m_listener.onError(32);
            }
        }

        //  Indicate whether or not the request succeeded.
        return updated;
    }

    /**
     * Cancels the current request.
     */
    @Override
    public void cancel()
    {
        //  Reset the response container.
        m_response = new LoginResponse();
        response = m_response;
    }

    /** Container for server response. */
    private LoginResponse m_response;
    /** See constructor. */
    private Session m_session;
    /** See constructor. */
    private SettingsStore m_settings;
    /** See constructor. */
    private LoginListener m_listener;
    /** See constructor. */
    private String m_apiKey;
    /** See constructor. */
    private String m_id;
    /** See constructor. */
    private String m_password;
    /** See constructor. */
    private String m_viewer;
    /** See constructor. */
    private String m_device;
}
