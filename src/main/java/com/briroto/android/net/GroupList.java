/*
 * An observable source of Contact groups that exposes their count and the array itself.
 */
package com.briroto.android.net;

import com.briroto.android.api.GObservable;
import com.briroto.android.core.GArray;

public interface GroupList extends GObservable
{
    int getGroupCount();
    GArray<Contact> getGroups();
}
