/*
 * Writes an image resource's drawable to the disk cache on the cache's task queue, under the URL
 * given when ImageCache.validateUrl() created the task.
 */
package com.briroto.android.net;

import com.briroto.android.api.ImageResource;
import com.briroto.android.hal.ImageData;

class StoreImageTask extends BaseTask
{
    //  PRIVATE MEMBERS

    private ImageCache      cache;
    /**
     * The drawable must be an ImageData when complete() runs, or the cast there throws.
     */
    private ImageResource   request;
    private String          url;


    //  CONSTRUCTION

    public StoreImageTask(ImageCache cache, ImageResource request, String url)
    {
        // remember cache
        this.cache   = cache;
        this.request = request;
        this.url     = url;
    }


    //  BaseTask OVERRIDES

    @Override
    public void complete()
    {
        // write image data to disk
        cache.cacheImage(url, (ImageData) request.getDrawable());
    }
}
