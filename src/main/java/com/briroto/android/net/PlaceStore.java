/*
 * A list of name strings that is loaded from a path through a PlatformContext, queried by name,
 * listed, trimmed by index and saved. It also has addMessage taking a nick string, BrirotoClient
 * callbacks, an active switch and stop.
 */
package com.briroto.android.net;

import com.briroto.android.api.BrirotoClient;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.hal.PlatformContext;

public interface PlaceStore extends GCommon
{
    void addItem(BrirotoClient callback);
    boolean containsName(String name);
    GArray<String> getNames();
    void loadFrom(PlatformContext context, String path);
    void removeAt(int index);
    void addMessage(String nick);
    void save();
    void setActive(boolean active);
    void stop();
}
