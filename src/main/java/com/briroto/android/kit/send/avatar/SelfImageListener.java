package com.briroto.android.kit.send.avatar;

import com.briroto.android.api.EventListener;
import com.briroto.android.api.BrirotoClient;
import com.briroto.android.api.ImageResource;
import com.briroto.android.hal.PhoneUtil;
import com.briroto.android.net.Logger;

/**
 * Watches the self member's avatar image for AvatarProgress and turns an avatar change during
 * upload into SUCCESS or FAILED.
 */
class SelfImageListener implements EventListener
{
    final AvatarProgress avatarProgress;

    SelfImageListener(AvatarProgress avatarProgress)
    {
        this.avatarProgress = avatarProgress;
    }

    /**
     * Marks the upload as succeeded or failed when the avatar image
     * of the self member changes while uploading.
     *
     * @param source Object the event originated from
     * @param eventType   Type of event
     * @param eventMask   Mask of the events that actually occurred
     * @param extra Related data, if any
     */
    @Override
    public void onEvent(BrirotoClient source, int eventType, int eventMask, Object extra)
    {
        Logger.log(3, "AvatarProgress.SelfImageListener.eventsOccurred - " + ListenerEventNames.describeEvents(source, eventType, eventMask, extra));
        // Only reacts while uploading, so avatar changes in any other state leave the progress
        // alone.
        if ((7 == eventType) &&
            (AvatarProgressConstants.STATE_UPLOADING_AVATAR == avatarProgress.state) && 
            ((eventMask & 1) != 0))
        {
            // Fail if we couldn't determine the image was successful.
            ImageResource image = PhoneUtil.cast(extra, ImageResource.class);
            // A missing image or an image in state 3 counts as failed; any other state counts as
            // success, and the source is kept unchanged.
            if ((image != null) && (3 != image.getState()))
            {
                avatarProgress.setStateAndSource(AvatarProgressConstants.STATE_SUCCESS, avatarProgress.source);
            }
            else
            {
                avatarProgress.setStateAndSource(AvatarProgressConstants.STATE_FAILED, avatarProgress.source);
            }
        }
    }
}
