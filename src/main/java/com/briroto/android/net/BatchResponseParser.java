/*
 * Reads a batch reply by item id. Id 1 values give the top-level result, and id 2 values give
 * time, error and error_detail. Each id 4 object is one reply entry and claims the first task in
 * _requests. Its id 5 object is handed to that task's own handler, which is pushed on the shared
 * parser. When the entry ends, the task moves from the front of _requests to the end of
 * _responses, which keeps reply order.
 */
package com.briroto.android.net;

import com.briroto.android.hal.PhoneUtil;
import com.briroto.android.hal.VectorArray;
import com.briroto.android.json.JsonBuildState;
import com.briroto.android.json.JsonHandler;
import com.briroto.android.json.JsonHandlerAdapter;
import com.briroto.android.json.JsonValueReader;

class BatchResponseParser extends JsonHandlerAdapter
{
    public BatchResponseParser(VectorArray<AuthTask> requests, VectorArray<AuthTask> responses, JsonBuildState parser)
    {
        _requests = requests;
        _responses = responses;
        _parser = parser;
        result = PhoneUtil.emptyString();
        error = PhoneUtil.emptyString();
        errorDetail = PhoneUtil.emptyString();
        serverTime = 0L;
    }

    @Override
    public boolean startObject(int itemId)
    {
        // Needs a task left in _requests for every reply entry, since elementAt(0) is read without
        // a size check.
        if (4 == itemId)
        {
            // this is the first entry in the batch response array.
            // get the corresponding handler to write in to
            _current = _requests.elementAt(0);
        }
        else if (5 == itemId)
        {
            // let the current request's handler take over the response body
            JsonHandler handler = _current.createHandler(_parser);
            // The nested handler is started and registered at 5 - 4 = 1, so ids inside the body
            // count from 1 for it.
            handler.startObject(itemId - 4);
            _parser.pushHandlerAt(handler, itemId - 4);
        }
        return true;
    }

    @Override
    public boolean endObject(int itemId)
    {
        if (4 == itemId)
        {
            // this is the end of a batch response entry.
            // move the current request over to the responses list
            if (null != _current)
            {
                _responses.addElement(_current);
                _requests.removeElementAt(0);
                _current = null;
            }
        }
        return true;
    }

    @Override
    public boolean key(int itemId, String key)
    {
        // save our current key off for later
        _name = key;
        return true;
    }

    @Override
    public boolean value(int itemId, JsonValueReader reader)
    {
        if (1 == itemId)
        {
            if (_name.equals("result"))
            {
                result = reader.getString(true);
            }
        }
        else if (2 == itemId)
        {
            if (_name.equals("time"))
            {
                serverTime = reader.getLong();
            }

            else if (_name.equals("error"))
            {
                error = reader.getString(true);
            }
            else if (_name.equals("error_detail"))
            {
                errorDetail = reader.getString(true);
            }
        }
        return true;
    }

    private AuthTask _current;
    private VectorArray<AuthTask> _requests;
    private VectorArray<AuthTask> _responses;
    private String _name;
    private JsonBuildState _parser;
    /**
     * These public results are read by BatchEndpointRequest after parsing. They start as empty
     * strings and 0 rather than null.
     */
    public String result;
    public String error;
    public String errorDetail;
    public long serverTime;
}
