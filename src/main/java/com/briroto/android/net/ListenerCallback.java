/*
 * Binds one event, made of a code, an error and a value, to one listener, and delivers it when
 * dispatch() supplies the client to report as the source.
 */
package com.briroto.android.net;

import com.briroto.android.api.EventListener;
import com.briroto.android.api.BrirotoClient;
import com.briroto.android.core.GCommon;

class ListenerCallback implements ResultCallback
{
    public ListenerCallback(EventListener listener, int code, int error, GCommon value)
    {
        _listener = listener;
        _code = code;
        _error = error;
        _value = value;
    }

    //  ResultCallback methods
    @Override
    public void dispatch(BrirotoClient source)
    {
        _listener.onEvent(source, _code, _error, _value);
    }

    private EventListener   _listener;
    private int             _code;
    private int             _error;
    private GCommon         _value;
}
