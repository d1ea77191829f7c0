package com.pelvera.internal;

import java.util.Map;

/**
 * Cache entry for one loaded page, keyed by its versioned URL.
 */
class WebContentLoader$CachedWebContent extends CachedObject<String>
{
    public String getHtml()
    {
        return mHtml;
    }
    
    public Map<String, String> getContentOptions()
    {
        return mContentOptions;
    }
    
    public void setUrlString(String urlString)
    {
        mUrlString = urlString;
    }
    
    public void setHtml(String html)
    {
        mHtml = html;
    }
    
    public void setContentOptions(Map<String, String> contentOptions)
    {
        mContentOptions = contentOptions;
    }
    
    @Override
    public String getCacheKey()
    {
        // The key is the URL set through setUrlString, so it must be set before the entry is put
        // into the cache.
        return mUrlString;
    }
    
    @Override
    public int getMaxAgeSeconds()
    {
        // Read on each call, so a configuration change alters the expiry of entries already
        // cached.
        return ConfigManager.getInstance().htmlContentMaxAge;
    }
    
    private String mUrlString;
    private String mHtml;
    private Map<String, String> mContentOptions;
}
