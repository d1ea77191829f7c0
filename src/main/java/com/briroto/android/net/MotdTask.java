/*
 * Fetches a message of the day and remote settings for the current user, then applies them to the
 * session. The constructor records the user's id, nickname, agent, device id and stored context.
 * onStart builds a GET address from these values and prepares the connection. onResult parses the
 * JSON reply into a ConfigResponse. begin then acts on the outcome: it aborts when the session has
 * stopped or after repeated failures, otherwise it stores the returned context and settings,
 * reconfigures logging, raises a banner event and re-enables auto update.
 */
package com.briroto.android.net;

import com.briroto.android.core.ValueMap;
import com.briroto.android.hal.PhoneUtil;
import com.briroto.android.json.JsonParser;
import com.briroto.android.json.JsonParserImpl;

//
//  Task for pinging message of the day.
//
class MotdTask extends HttpJob
{
    //  Task constructor.
    public MotdTask(Session session)
    {
        //  Task and listener initialization.
        m_session = session;
        m_cache = m_session.getSettings();

        //  Grab user info.
        Participant hostMember = (Participant)m_session.getMembers().getSelf();
        // These values are read once, so later changes to the member or to the settings are not
        // seen by this task.
        m_userId   = hostMember.getId();
        m_nickname = hostMember.getNickname();
        m_agent    = m_session.getServerPost().getAccountName();
        // The session id is placed straight after the secure scheme, so it serves as the host and
        // path of the request.
        m_baseUrl  = m_session.getSessionId();
        m_deviceId = m_cache.getDeviceId();
        m_context  = m_cache.getMotdContext();

        //  If HTTP fails for this api, just give up.
        closeOnFailure = true;
    }

    @Override
    public void onStart()
    {
        //  Build url.
        StringBuilder builder = new StringBuilder(512);
        builder.append(AppConstants.getSecureScheme());
        builder.append(m_baseUrl);
        // The username parameter is always written, even when empty, so each later parameter can
        // start with an ampersand; for id 42 and nickname "Al B" only, the query is username=42
        // followed by name= and the encoded nickname.
        builder.append("?username=");
        if (!PhoneUtil.isEmpty(m_userId)) {
            builder.append(m_userId);
        }
        if (!PhoneUtil.isEmpty(m_nickname)) {
            builder.append("&name=");
            builder.append(PhoneUtil.urlEncode(m_nickname));
        }
        if (!PhoneUtil.isEmpty(m_deviceId)) {
            builder.append("&deviceid=");
            builder.append(m_deviceId);
        }
        if (!PhoneUtil.isEmpty(m_context)) {
            builder.append("&context=");
            builder.append(m_context);
        }
        String url = builder.toString();
        connection.setUrl(url);
        connection.addHeader(PhoneUtil.literal("X-BrirotoAgent"), m_agent);
        connection.addHeader(PhoneUtil.literal("Content-Type"), PhoneUtil.literal("application/json"));
        // The request sends no body; the JSON content type header accompanies a parameter-only
        // request.
        connection.setDoOutput(false);
        Logger.log(3, "[MOTD] Url: " + url);
    }

    @Override
    public void onResult()
    {
        //  Parse the response.
        if (isSucceeded()) {
            //  Create a json parser.
            String payload = connection.readResponseText();
            Logger.logPacket(payload);
            // The ConfigResponse is pushed as the parser's handler, so parsing fills its fields.
            JsonParser parser = new JsonParserImpl();
            m_response = new ConfigResponse(parser);
            parser.pushHandler(m_response);
            boolean result = parser.parse(payload);
            parser.reset();
            // Overwriting succeeded with the parse result makes a malformed body count as a
            // failure in begin.
            succeeded = result;
        }
    }

    @Override
    public void begin()
    {
        // The base class runs first, so the success state and failure count reflect the finished
        // request.
        super.begin();

        //  Stop if the session is no longer running.
        if (!m_session.isStarted()) {
            abort();
        }

        //  Start / stop polling.
        else {
            AccountListener account = m_session.getStatus();
            if (!isSucceeded()) {
                //  Give up after repeated failures.
                if (failureCount > 5L) {
                    account.setAutoUpdate(false);
                    abort();
                }
            }
            else {
                //  Apply response.
                if (m_response.result.equals("ok")) {
                    // Settings change only when a context comes back, and zero or empty fields
                    // leave existing config entries untouched.
                    if (!PhoneUtil.isEmpty(m_response.context)) {
                        //  Update local store.
                        m_cache.setMotd(m_session.getTime(), m_response.context);

                        //  Save params to store.
                        ValueMap appParams = m_cache.getConfig();
                        if (0 != m_response.fLevel) {
                            appParams.put(PhoneUtil.literal("g.fileLog"), m_response.fLevel);
                        }
                        if (0 != m_response.dLevel) {
                            appParams.put(PhoneUtil.literal("g.dbgLog"), m_response.dLevel);
                        }
                        if (!PhoneUtil.isEmpty(m_response.url)) {
                            appParams.put(PhoneUtil.literal("g.logUrl"), m_response.url);
                        }
                        if (0 != m_response.rate) {
                            appParams.put(PhoneUtil.literal("g.getRt"), m_response.rate);
                        }
                        if (null != m_response.paramsMap) {
                            m_cache.setImageUrls(m_response.paramsMap);
                        }

                        //  Update settings.
                        m_cache.save();

                        //  Apply log settings and notify host about the banner.
                        Logger.configure((int)m_response.fLevel, (int)m_response.dLevel, m_response.url);
                        if (m_response.bannerVisible) {
                            Logger.log(3, "[MOTD] Found");
                            m_session.onEvent(m_session, 65538, 16, m_response.banner);
                        }
                    }
                    else {
                        Logger.log(5, "[MOTD] Context missing");
                    }
                }
                else {
                    Logger.log(5, "[MOTD] Code: " + m_response.result + " Error: " + m_response.error);
                }

                //  Go back to auto update.
                account.setAutoUpdate(true);
            }
        }
    }
    /**
     * Matches level names ignoring case, so "Warning" gives 4. Any unrecognised name gives 7, and
     * a null name throws NullPointerException.
     */
    public static long parseLogLevel(String level)
    {
        if (level.equalsIgnoreCase("info")) {
            return 1L;
        }
        else if (level.equalsIgnoreCase("dump")) {
            return 2L;
        }
        else if (level.equalsIgnoreCase("notice")) {
            return 3L;
        }
        else if (level.equalsIgnoreCase("warning")) {
            return 4L;
        }
        else if (level.equalsIgnoreCase("error")) {
            return 5L;
        }
        else if (level.equalsIgnoreCase("critical")) {
            return 6L;
        }
        else {
            return 7L;
        }
    }

    //  Task variables.
    private SettingsStore m_cache;
    private Session m_session;

    //  Task parameters.
    private String m_agent;
    /**
     * Stays null until onResult parses the body of a successful request.
     */
    private ConfigResponse  m_response;
    private String      m_userId;
    private String      m_nickname;
    private String      m_deviceId;
    private String      m_baseUrl;
    private String      m_context;
}
