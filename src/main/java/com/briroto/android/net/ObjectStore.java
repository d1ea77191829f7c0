/*
 * A name-keyed store of GCommon objects with a hook for low-memory conditions.
 */
package com.briroto.android.net;

import com.briroto.android.core.GCommon;

public interface ObjectStore extends GCommon
{
    void onLowMemory();
    GCommon getObject(String name);
    void putObject(String name, GCommon object);
}
