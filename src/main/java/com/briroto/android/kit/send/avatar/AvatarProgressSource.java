package com.briroto.android.kit.send.avatar;

import com.briroto.android.api.GObservable;
import com.briroto.android.core.GDrawable;

/**
 * Contract for the avatar progress tracker: listeners are told through GObservable whenever the
 * state or source changes.
 */
public interface AvatarProgressSource extends GObservable
{
    void showImage(GDrawable image, int source);
    void setStateAndSource(int state, int source);
    int getSource();
    int getState();
    boolean isBusy();
    void start();
    void stop();
}
