package com.briroto.android.net;

import com.briroto.android.api.StatusCallback;
import com.briroto.android.core.ValueMap;
import com.briroto.android.hal.PhoneUtil;
import com.briroto.android.json.JsonUtil;

/**
 * Pings the server's ping path and reports through the callback whether it answered with status
 * "ok".
 */
class StatusRequest extends HttpJob
{
    public StatusRequest(CallbackRequest request, StatusCallback listener)
    {
        _request = request;
        _listener = listener;
    }

    @Override
    public void onStart()
    {
        StringBuilder sb = new StringBuilder(256);
        sb.append(AppConstants.getSecureScheme());
        sb.append(_request._url);
        sb.append(AppConstants.getApiVersionPath());
        sb.append(AppConstants.getPingPath());
        connection.setUrl(sb.toString());
        connection.setDoOutput(false);
    }

    @Override
    public void onResult()
    {
        if (isSucceeded())
        {
            ValueMap map = JsonUtil.parseJson(connection.readResponseText());
            if (null != map)
            {
                // we have a valid response and should go ahead and parse out some text
                _result = map.getString(PhoneUtil.literal("result"));
                // On "ok", _result is replaced by the nested response.status, so the final check
                // compares that status, not the top-level result.
                if (!PhoneUtil.isEmpty(_result) && _result.equals("ok"))
                {
                    ValueMap statusMap = map.getMapByKey(PhoneUtil.literal("response"));
                    if (null != statusMap)
                    {
                        _result = statusMap.getString(PhoneUtil.literal("status"));
                    }
                }
            }
            // A missing result or status becomes "failure", which keeps the equals call in begin
            // free of null.
            if (PhoneUtil.isEmpty(_result))
            {
                // we either got an invalid response or a failure from the server
                // either way, fail
                _result = PhoneUtil.literal("failure");
            }
        }
    }

    @Override
    public void begin()
    {
        super.begin();

        if (!isSucceeded())
        {
            // we should retry unless we've hit the retry count
            if (failureCount > 4)
            {
                // we've hit our retry threshold. bail and alert
                // our final failure status
                abort();
                _request.onComplete(false, _listener);
            }
        }
        else
        {
            // report whether the server answered with "ok"
            _request.onComplete(_result.equals("ok"), _listener);
        }
    }

    @Override
    public void end()
    {
        super.end();
        // end always reports false, even when begin has already reported.
        _request.onComplete(false, _listener);
    }

    private CallbackRequest _request;
    private StatusCallback _listener;
    private String _result;
}
