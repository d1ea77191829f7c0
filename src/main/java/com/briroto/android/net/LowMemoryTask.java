/*
 * Runs on the cache's task queue and passes a low-memory signal to the cache's in-memory object
 * store.
 */
package com.briroto.android.net;

class LowMemoryTask extends BaseTask
{
    //  PRIVATE MEMBERS

    private ImageCache cache;


    //  CONSTRUCTION

    public LowMemoryTask(ImageCache cache)
    {
        // remember cache
        this.cache = cache;
    }


    //  BaseTask OVERRIDES

    @Override
    public void complete()
    {
        cache.getObjectStore().onLowMemory();
    }
}
