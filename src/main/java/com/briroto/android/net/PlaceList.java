/*
 * A mutable list of GPlace entries. It is loaded from a path through a PlatformContext, edited by
 * adding, removing by index and testing membership, and then saved. BrirotoClient callbacks, an
 * active switch and stop complete it.
 */
package com.briroto.android.net;

import com.briroto.android.api.GPlace;
import com.briroto.android.api.BrirotoClient;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.hal.PlatformContext;

public interface PlaceList extends GCommon
{
    void addPlace(GPlace place);
    void addItem(BrirotoClient callback);
    boolean containsPlace(GPlace place);
    GArray<GPlace> getPlaces();
    void loadFrom(PlatformContext context, String path);
    void removeAt(int index);
    void save();
    void setActive(boolean active);
    void stop();
}
