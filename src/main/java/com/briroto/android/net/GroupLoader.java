/*
 * A Task that receives the loaded VectorArray of Contact groups through onGroupsLoaded.
 */
package com.briroto.android.net;

import com.briroto.android.core.GCommon;
import com.briroto.android.hal.VectorArray;

public interface GroupLoader extends Task
{
    void onGroupsLoaded(VectorArray<Contact> groups);
}
