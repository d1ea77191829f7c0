/*
 * Extends GroupList with paged or full loading into a VectorArray of Contact supplied by the
 * caller, plus an abort.
 */
package com.briroto.android.net;

import com.briroto.android.hal.VectorArray;

public interface GroupListRequest extends GroupList
{
    void loadPage(VectorArray<Contact> items, int page);
    void abort();
    void loadAll(VectorArray<Contact> items);
}
