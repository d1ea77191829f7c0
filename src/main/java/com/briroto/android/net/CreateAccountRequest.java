/*
 * Account-creation request: it builds the create URL from the session's API key and optional code,
 * domain and token. It then reads the reply through an AccountParser and reports either the
 * account credentials or an error code to the LoginListener.
 */
package com.briroto.android.net;

import com.briroto.android.hal.PhoneUtil;

class CreateAccountRequest extends ResponseAdapter
{
    public CreateAccountRequest(Session session, LoginListener listener, String code, String domain, String token)
    {
        m_settings = session;
        m_listener = listener;
        m_code = code;
        m_domain = domain;
        m_token = token;
        m_apiKey = session.getApiKey();
        m_response = new AccountParser();
        // The inherited response field and m_response must name the same parser; cancel replaces
        // both together.
        response = m_response;
    }

    @Override
    public String buildUrl(String host, String path) {
        StringBuilder sb = new StringBuilder(256);

        // With a null host only the relative "account/create?..." part is built.
        if (host != null) {
            sb.append(AppConstants.getSecureScheme());
            sb.append(host);
        }
        sb.append("account/create?api_key=");
        sb.append(PhoneUtil.urlEncode(m_apiKey));
        if (m_code != null) {
            sb.append("&key_id=");
            sb.append(PhoneUtil.urlEncode(m_code));
        }
        if (m_domain != null) {
            // Only the API key and code pass through PhoneUtil.urlEncode; data and secret are
            // appended as given.
            sb.append("&data=");
            sb.append(m_domain);
        }
        if (m_token != null) {
            sb.append("&secret=");
            sb.append(m_token);
        }
        return sb.toString();
    }

    @Override
    public boolean usesAgentHeader() {
        return true;
    }

    @Override
    public boolean processResponse() {
        if ((!m_response.result.equals("ok")) || (PhoneUtil.isEmpty(m_response.accountId)) || (PhoneUtil.isEmpty(m_response.accountPassword))) {
            // A reply fails when its result is not "ok" or the id or password is empty;
            // "access_denied" or "api_key" errors then report code 1, and all other errors report
            // code 4.
            if (m_response.error.equals("access_denied") || m_response.error.equals("api_key")) {
                m_listener.onResult(true, 1);
            } else {
                m_listener.onResult(true, 4);
            } 
            return false;
        }
        m_listener.onAccount(m_response.accountId, m_response.accountPassword);
        return true;
    }

    @Override
    public void cancel() {
        m_response = new AccountParser();
        response = m_response;
    }

    private Session m_settings;
    private LoginListener m_listener;
    private String m_apiKey;
    private String m_code;
    private String m_domain;
    private String m_token;
    private AccountParser m_response;
}
