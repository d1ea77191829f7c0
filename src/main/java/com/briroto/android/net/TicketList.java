/*
 * A Stats object and EntityCallback that holds location fixes in pending and sent
 * LinkedCollections, along with an int source. addPointAt, checkWindow, setFlag and setStatusAt
 * each take an expectedId, and the first three return a boolean.
 */
package com.briroto.android.net;

import com.briroto.android.api.Stats;
import com.briroto.android.core.LocationFix;
import com.briroto.android.hal.LinkedCollection;

public interface TicketList extends EntityCallback, Stats
{
    boolean addPointAt(LocationFix point, long expectedId);
    boolean checkWindow(long startTime, boolean fire, long expectedId);
    void setStatusAt(Stats ticket, long expectedId);
    void removeAt(int index);
    void setSource(int source);
    boolean setFlag(long expectedId, boolean flag);
    void addLocation(LocationFix point);

    LinkedCollection<LocationFix> getPendingPoints();
    LinkedCollection<LocationFix> getSentPoints();
    int getSource();
}
