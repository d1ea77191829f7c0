package com.briroto.android.net;

import com.briroto.android.api.Observable2;
import com.briroto.android.core.GArray;

/**
 * Observable list of groups with their count.
 */
public interface GroupList extends Observable2
{
    int getGroupCount();
    GArray<Group2> getGroups();
}
