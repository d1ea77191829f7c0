package com.briroto.android.net;

class DefaultCacheEntry extends CacheEntry
{
    DefaultCacheEntry()
    {
        super();
    }
}
