package com.briroto.android.net;

import com.briroto.android.api.ImageResource;

// Private class to listen for successful avatar load.
class AvatarListener implements com.briroto.android.api.EventListener
{
    /*
     * IListener
     */
    
    public void onEvent(com.briroto.android.api.BrirotoClient briroto, int eventType, int eventData, Object extra)
    {
        // Events arriving after the session stopped are ignored, and the listener stays attached.
        if (((Session)briroto).isStarted())
        {
            // Only events with bit 1 set are looked at; other bits are ignored.
            if ((eventData & 1) != 0)
            {
                ImageResource dest = (ImageResource)extra;
                switch (dest.getState())
                {
                    // Any state other than 1 or 2 is treated as a failed load.
                    default:
                    {
                        // Unable to load the image, stop listening.
                        dest.removeAllListeners();
                        break;
                    }
                    // State 1 means still loading, so the listener stays attached for the next
                    // event.
                    case 1:
                    {
                        // Keep ourselves around until image is loaded or errors.
                        break;
                    }
                    case 2:
                    {
                        // Retrieve the image and set as local avatar.
                        com.briroto.android.api.MemberList member = briroto.getMembers();
                        // The drawable is applied through the owning session passed to the
                        // callback, not one held by the listener.
                        member.getSelf().setNamedImage(null, dest.getDrawable());
                        
                        // All done, stop listening.
                        dest.removeAllListeners();
                        break;
                    }
                }
            }
        }
    }
    
}
