/*
 * A callback that receives a ValueMap either as a result tagged with a sequence number or as an
 * error.
 */
package com.briroto.android.net;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.ValueMap;

public interface EntityCallback extends GCommon
{
    void onResult(ValueMap values, int seq);
    void onError(ValueMap values);
}
