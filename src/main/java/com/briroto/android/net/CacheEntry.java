package com.briroto.android.net;

import com.briroto.android.core.GCommon;

class CacheEntry implements GCommon
{
    public CacheEntry()
    {
    }

    public GCommon value;
    public ListNode<String> node;
}
