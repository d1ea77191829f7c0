package com.briroto.android.net;

import com.briroto.android.api.EventListener;
import com.briroto.android.api.BrirotoClient;

class SessionRefreshListener implements EventListener
{
    @Override
    public void onEvent(BrirotoClient source, int eventType, int changeType, Object data)
    {
        // Check to see if our active state has changed.
        if ( (changeType & 2) != 0 )
        {
            // Forward the news to the session.
            ((Session) source).onResume();
        }
    }
}
