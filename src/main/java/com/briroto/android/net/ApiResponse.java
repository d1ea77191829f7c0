/*
 * Gathers the fields shared by the JSON replies as a streaming parser calls back into it: key
 * records the member name being read and endMember clears it, so subclasses can check currentName
 * in their value callbacks to choose which of result, time, error or errorDetail to fill.
 */
package com.briroto.android.net;

import com.briroto.android.hal.PhoneUtil;
import com.briroto.android.json.JsonBuildState;
import com.briroto.android.json.JsonHandlerAdapter;

/**
 * A special json response handler, pre-built with result, time, and error/error detail.
 *
 * <pre>
 *      "result":"ok"
 *      "time":kNnnnnnnnnn
 *      "error":"fnord"
 * </pre>
 */
class ApiResponse extends JsonHandlerAdapter
{
    public ApiResponse()
    {
        this.currentName = PhoneUtil.emptyString();
        this.result = PhoneUtil.emptyString();
        this.error = PhoneUtil.emptyString();
        this.errorDetail = PhoneUtil.emptyString();
        this.time = 0;
    }

    @Override public boolean key(int node, String str)
    {
        currentName = str;
        return true;
    }

    @Override public boolean endMember(int node)
    {
        currentName = null;
        return true;
    }

    public String currentName;
    public String result;
    public String error;
    public String errorDetail;
    public long time;
    public JsonBuildState parser;
}
