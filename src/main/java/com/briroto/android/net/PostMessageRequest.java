/*
 * Posts one message map to users/<id>/post_message. The body is serialized lazily and cached in
 * _json, so once serialization gives non-empty text, later buildBody calls return that same text.
 * cancel only replaces the response and keeps the cached body. On an "ok" reply the session's
 * server queue batch size is set.
 */
package com.briroto.android.net;

import com.briroto.android.core.ValueMap;
import com.briroto.android.hal.PhoneUtil;
import com.briroto.android.json.JsonUtil;

/**
 *
 *  @private
 */
class PostMessageRequest extends ResponseAdapter
{
    public PostMessageRequest(Session context, String id, ValueMap post)
    {
        _context = context;
        _id = id;
        _message = post;
        _json = null;

        _response = new PostMessageResponse();
        response = _response;
    }

    @Override
    public String buildUrl(String host, String token)
    {
        // form the command
        StringBuilder command = new StringBuilder(256);

        if (host != null)
        {
            command.append(AppConstants.getSecureScheme());
            command.append(host);
        }

        command.append("users/");
        command.append(_id);
        command.append("/post_message");

        // if token is present, append it
        if (token != null)
        {
            // The token is the only query argument here, so it opens the query with '?'.
            command.append("?oauth_token=");
            command.append(token);
        }

        return command.toString();
    }

    @Override
    public String buildBody()
    {
        // An empty serialization is not reused, so the next call serializes _message again.
        if (!PhoneUtil.isEmpty(_json))
        {
            return _json;
        }

        // serialize to json
        _json = JsonUtil.toJsonStringWithCapacity(_message, 1024);

        return _json;
    }

    @Override
    public boolean processResponse()
    {
        boolean success = false;

        // success or error
        if (_response.result.equals("ok"))
        {
            success = true;

            _context.getServerPost().setBatchSize(4096);
        }

        return success;
    }

    @Override
    public void cancel()
    {
        // construct the response objects
        _response = new PostMessageResponse();
        response = _response;
    }

    //
    // INTERNALS
    //

    private Session _context;
    private String _id;
    private ValueMap _message;
    private String _json;

    private PostMessageResponse _response;
}
