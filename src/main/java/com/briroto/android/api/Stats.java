package com.briroto.android.api;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GList;
import com.briroto.android.core.LocationFix;

/**
 * Location history, fixes and counts for a ticket or its owner.
 */
public interface Stats extends GCommon {
    /**
     * Returns the location history.
     *
     * @return the history fixes
     */
    GList<LocationFix> getHistory();

    /**
     * Returns the length of the history.
     *
     * @return the length
     */
    int length();

    /**
     * Returns the location fixes.
     *
     * @return the fixes
     */
    GList<LocationFix> getFixes();

    /**
     * No description is given in this interface.
     */
    int getCount();
}
