package com.briroto.android.net;

/**
 * Queued task that saves the disk cache index to the store.
 */
class FlushIndexTask extends BaseTask
{
    //  PRIVATE MEMBERS

    private ImageCache cache;


    //  CONSTRUCTION

    public FlushIndexTask(ImageCache cache)
    {
        // remember cache
        this.cache = cache;
    }


    //  BaseTask OVERRIDES

    @Override
    public void complete()
    {
        cache.saveIndex();
    }
}
