/*
 * Captures a handler plus the event, type, code and data of one notification so it can be queued
 * as a Runnable; run delivers them unchanged to GObservable.onEvent.
 */
package com.briroto.android.net;

import com.briroto.android.api.BrirotoClient;
import com.briroto.android.api.GObservable;

class EventDispatcher implements Runnable
{
    public EventDispatcher(GObservable handler, BrirotoClient event, int type, int code, Object data)
    {
        m_handler = handler;
        m_event = event;
        m_type = type;
        m_code = code;
        m_data = data;
    }

    @Override
    public void run()
    {
        m_handler.onEvent(m_event, m_type, m_code, m_data);
    }

    private GObservable m_handler;
    private BrirotoClient m_event;
    private int m_type;
    private int m_code;
    private Object m_data;
}
