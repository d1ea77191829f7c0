/*
 * Sends a list of queued AuthTask requests as one JSON array to a batch endpoint, then routes each
 * answer back to its task. onStart builds the array and URL, or aborts when there is nothing to
 * send or no token. onResult parses the reply with BatchResponseParser. That parser shares
 * _requests and _responses and moves each answered task from the front of _requests to _responses,
 * so _responses[i] lines up with _urls[i]. begin acts on the parsed fields, and end cancels
 * whatever is left in _requests and reports it as failed.
 */
package com.briroto.android.net;

import com.briroto.android.hal.PhoneUtil;
import com.briroto.android.hal.VectorArray;
import com.briroto.android.json.JsonParser;
import com.briroto.android.json.JsonParserImpl;

import java.util.Enumeration;

class BatchEndpointRequest extends HttpJob
{
    /**
     * Account values are read once here: the agent name, the host (from getSessionId) and the
     * token (from getStoreName), all used later by onStart and begin.
     */
    public BatchEndpointRequest(Session session, TicketListener listener, VectorArray<AuthTask> requests)
    {
        // close the connection on failure
        closeOnFailure = true;

        // save references
        _session = session;
        _listener = listener;
        _requests = requests;
        // _session.getStatus() must be an AccountListener; begin reports each outcome to it
        // through setAutoStop.
        _store = (AccountListener)_session.getStatus();

        // allocate helpers
        _urls = new VectorArray<String>();
        _responses = new VectorArray<AuthTask>();
        
        // grab pertinent account info
        ServerRequestQueue account = _session.getServerPost();
        _agent = account.getAccountName();
        _baseUrl = account.getSessionId();
        _token = account.getStoreName();
        _serverTime = 0l;
    }

    @Override
    public void onStart()
    {
        String url;
        int count = _requests.size();

        // An empty request list or a missing token aborts the job before any connection setting is
        // made.
        boolean abort = (0 == count);
        abort |= PhoneUtil.isEmpty(_token);

        if (abort)
        {
            abort();
        }
        else
        {
            // The host is joined directly to "batch", giving scheme + host + "batch?oauth_token="
            // + token, so the host value has to carry its own trailing separator.
            url = new StringBuilder(256)
            .append(AppConstants.getSecureScheme())
            .append(_baseUrl)
            .append("batch?oauth_token=")
            .append(_token).toString();

            // configure ourselves
            connection.setUrl(url);
            connection.addHeader(PhoneUtil.literal("Content-Type"), PhoneUtil.literal("application/json"));
            connection.addHeader(PhoneUtil.literal("Accept-Encoding"), PhoneUtil.literal("gzip,deflate"));

            // flatten stored requests into a json array
            StringBuilder sb = new StringBuilder(count * 1024);
            boolean agentRequired = false;
            sb.append('[');
            count = _requests.size();
            for (int i = 0; i < count; i++)
            {
                // get next request to flatten
                AuthTask request = _requests.elementAt(i);
                // With a null host and null params the URL is relative and carries no token; for a
                // UserRequest it is "users/<id>".
                String requestUrl = request.buildUrl(null, null);

                // write out json text
                String innerBody = request.buildBody();

                // A non-empty body makes the entry a POST and inserts the body unquoted, so
                // buildBody must return JSON text. Otherwise the entry is a GET such as
                // {"method":"GET","url":"users/42"}.
                boolean postOnly = !PhoneUtil.isEmpty(innerBody);
                sb.append("{\"method\":\"");
                sb.append(postOnly ? PhoneUtil.literal("POST") : PhoneUtil.literal("GET"));
                sb.append("\",\"url\":\"");
                sb.append(requestUrl);
                sb.append('"');
                if (postOnly)
                {
                    sb.append(",\"body\":");
                    sb.append(innerBody);
                }
                sb.append('}');
                // A comma goes between entries but not after the last one, so three requests give
                // [{...},{...},{...}].
                if (i < (count - 1))
                {
                    sb.append(',');
                }

                // add to urls list
                _urls.addElement(requestUrl);

                // track whether any request needs the agent header
                agentRequired = agentRequired || request.usesAgentHeader();
            }
            sb.append(']');
            String body = sb.toString();

            connection.setDoOutput(true);
            connection.setHeader(body);

            // The agent header is added once for the whole batch if at least one request asks for
            // it.
            if (agentRequired)
            {
                connection.addHeader(PhoneUtil.literal("X-BrirotoAgent"), _agent);
            }

            Logger.logPacket(body);
        }
    }

    @Override
    public void onResult()
    {
        // The reply is parsed only when the exchange succeeded and returned text. Otherwise
        // _result and _error stay null, _serverTime stays 0, and succeeded keeps the base class
        // value.
        if (isSucceeded())
        {
            String response = connection.readResponseText();
            if (null != response)
            {
                Logger.logPacket(response);

                // run the response through our JSON parser and get our results
                JsonParser parser = new JsonParserImpl();
                // While parsing, the handler takes one task from the front of _requests for each
                // reply entry, so unanswered tasks stay in _requests.
                BatchResponseParser handler = new BatchResponseParser(_requests, _responses, parser);
                parser.pushHandler(handler);

                // A parse failure replaces the HTTP success flag, so begin treats the job as
                // failed.
                boolean result = parser.parse(response);
                parser.reset();

                // save results for later processing
                _result = handler.result;
                _error = handler.error;
                _errorDetail = handler.errorDetail;
                _serverTime = handler.serverTime;

                // reflect our parsing status
                succeeded = result;

                // we couldn't parse the result. mark as failure
                if (!result)
                {
                    Logger.log(5, "[http:batch]: failed with parsing error");
                }
            }
        }
    }

    @Override
    public void begin()
    {
        super.begin();

        // Nothing is reported once the session has stopped.
        if (_session.isStarted())
        {
            // update store of active failure status
            boolean result = isSucceeded();
            _store.setAutoStop(result);
            if (result)
            {
                // A time of 0 means the reply carried none, and the clock is left unchanged.
                if (0L != _serverTime)
                {
                    _session.getClock().setServerTime(_serverTime);
                }
                // On a top-level "ok", _requests is emptied and refilled only with tasks answered
                // "retry". That is the list onBatchSucceeded receives.
                if (!PhoneUtil.isEmpty(_result) && _result.equals("ok"))
                {
                    // flush out our original completion set
                    _requests.removeAllElements();

                    // iterate through our responses
                    int size = _responses.size();
                    // Each response is paired with the URL at the same index. "retry" requeues the
                    // task without processing it. "rate_limited" changes the batch size and drops
                    // the task. Any other status, errors included, goes to the task's
                    // processResponse.
                    for (int i = 0; i < size; ++i)
                    {
                        // get our current response
                        AuthTask current = _responses.elementAt(i);
                        String url = _urls.elementAt(i);
                        String responseStatus = current.getResult();

                        // check to see if we need to retry this item
                        if (responseStatus.equals("ok"))
                        {
                            // everything is a-ok
                        }
                        else if (responseStatus.equals("retry"))
                        {
                            // needs to be retried
                            _requests.addElement(current);
                            Logger.log(3, url + " needs to be retried");
                            continue;
                        }
                        else if (responseStatus.equals("rate_limited"))
                        {
                            // we've been rate limited. flag it on the account
                            ServerRequestQueue account = _session.getServerPost();
                            // 16 * 1024 * 1024 gives 16777216 as the new batch size.
                            account.setBatchSize(16 * 1024 * 1024);
                            Logger.log(3, url + " was rate limited");
                            continue;
                        }

                        // let our requests process their results
                        if (current.processResponse())
                        {
                            Logger.log(3, url + " succeeded");
                        }
                        else
                        {
                            Logger.log(4, url + " failed with error: " + current.getError() + " details: " + current.getErrorDetail());
                        }
                    }
                    _listener.onBatchSucceeded(_requests);
                }
                else
                {
                    // A failed batch with an empty error string notifies no listener. The tasks
                    // stay in _requests for end.
                    Logger.log(4, "http://batch: failed with error: " + PhoneUtil.safeString(_error) + " details: " + PhoneUtil.safeString(_errorDetail));
                    if (!PhoneUtil.isEmpty(_error))
                    {
                        // Rate limiting clears _requests first, so onBatchFailed receives an empty
                        // list.
                        if (_error.equals("rate_limited"))
                        {
                            // we've been rate limited. flag it on the account and drop the pending requests
                            ServerRequestQueue account = _session.getServerPost();
                            account.setBatchSize(16 * 1024 * 1024);
                            _requests.removeAllElements();
                        }

                        // pass off work to our listeners
                        _listener.onBatchFailed(_requests);
                        // "oauth_token" also invalidates the token captured at construction, after
                        // the failure has been reported.
                        if (_error.equals("oauth_token"))
                        {
                            // our authorization token/key is invalid. reset our auth token
                            _listener.invalidateToken(_token);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void end()
    {
        super.end();

        // for any remaining requests, clean up and pass notification on to the listener
        if (_session.isStarted())
        {
            // Whatever is still in _requests is cancelled and then handed to onBatchFailed as the
            // same list.
            Enumeration<AuthTask> elements = _requests.elements();
            while (elements.hasMoreElements())
            {
                elements.nextElement().cancel();
            }
            _listener.onBatchFailed(_requests);
        }
    }

    private Session _session;
    protected TicketListener _listener;
    /**
     * This list is shared with the parser, which removes from its front, and it is also passed to
     * the listener.
     */
    protected VectorArray<AuthTask> _requests;
    private AccountListener _store;
    /**
     * Filled in the same order as the JSON array, so it serves as the log label for each response.
     */
    private VectorArray<String> _urls;
    private VectorArray<AuthTask> _responses;
    private String _result;
    private String _error;
    private String _errorDetail;
    private String _agent;
    private String _baseUrl;
    private String _token;
    private long _serverTime;
}
