/*
 * Tracks one avatar image load for a SendController and, once the load reports an event, shows the
 * resulting drawable in the controller's image worker at the chosen slot. The constructor puts the
 * worker's slot into state 3, registers itself on a new image resource and asks the session cache
 * to validate it against the URL, so the result arrives later through onEvent. The controller's
 * avatarDownloader field is the shared state: onEvent ignores events once that field is null and
 * clears it when it handles a result.
 */
package com.briroto.android.kit.send;

import com.briroto.android.api.EventListener;
import com.briroto.android.api.BrirotoClient;
import com.briroto.android.api.ImageResource;
import com.briroto.android.core.GDrawable;
import com.briroto.android.hal.PhoneUtil;
import com.briroto.android.kit.send.avatar.ListenerEventNames;
import com.briroto.android.net.BrirotoFactory;
import com.briroto.android.net.Logger;

class AvatarDownloader implements EventListener {
    private ImageResource imageRequest;
    private int imageSlot = 0;
    final SendController owner;

    private AvatarDownloader(SendController owner, String imageUrl, int imageSlot) {
        this.owner = owner;
        this.imageRequest = BrirotoFactory.createImage(null);
        this.imageSlot = imageSlot;
        // The slot's state is set before the listener is attached and validation starts, so the
        // worker already reflects a pending load if an event comes back right away.
        owner.imageWorker.setStateAndSource(3, imageSlot);
        this.imageRequest.addListener(this);
        owner.getSession().getCache().validate(this.imageRequest, imageUrl);
    }

    @Override // com.briroto.android.api.EventListener
    public void onEvent(BrirotoClient g, int type, int events, Object objectOrException) {
        Logger.log(3, "DownloadImage.eventsOccurred - " + ListenerEventNames.describeEvents(g, type, events, objectOrException));
        if (7 == type) {
            try {
                // A null owner field means the controller has dropped this load, for example in
                // destroy, so late events are ignored; only events with bit 1 set are handled.
                if (this.owner.avatarDownloader == null || (events & 1) == 0) {
                    return;
                }
                ImageResource playSourceName = PhoneUtil.cast(objectOrException, ImageResource.class);
                // A missing resource or any state other than 3 ends the load and shows whatever
                // drawable the request holds; in state 3 the load is only detached, and nothing is
                // drawn.
                if (playSourceName == null || 3 != playSourceName.getState()) {
                    this.owner.avatarDownloader = null;
                    GDrawable d = this.imageRequest.getDrawable();
                    if (d != null) {
                        this.owner.imageWorker.showImage(d, this.imageSlot);
                        return;
                    }
                    return;
                }
                this.owner.avatarDownloader = null;
            } catch (Exception ex) {
                Logger.logThrowable(ex, false);
            }
        }
    }
}
