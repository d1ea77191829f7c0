/*
 * One named ticket entry with its time, its sent time and its values.
 */
package com.briroto.android.api;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.ValueMap;

public interface TicketEntry extends GCommon {
    String getName();
    long getTime();
    long getSentTime();
    ValueMap getValues();
}
