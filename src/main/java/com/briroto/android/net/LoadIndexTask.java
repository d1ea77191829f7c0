package com.briroto.android.net;

/**
 * Queued task that reads the disk cache index from the store thread.
 */
class LoadIndexTask extends BaseTask
{
    //  PRIVATE MEMBERS

    private ImageCache cache;


    //  CONSTRUCTION

    public LoadIndexTask(ImageCache cache)
    {
        // remember cache
        this.cache = cache;
    }


    //  BaseTask OVERRIDES

    @Override
    public void complete()
    {
        cache.loadIndex();
    }
}
