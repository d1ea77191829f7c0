/*
 * Serves page HTML for a URL from a cache bounded by in-memory and disk item counts, and fetches
 * it over the network when the entry is missing or expired. Every URL first gains an sdkVersion
 * query parameter, and that versioned string is both the cache key and the request URL, so load
 * and updateCache must apply the same transform to reach the same entries. A successful fetch
 * stores the body together with content options taken from prefixed response headers, and callers
 * receive both through Callback.
 */
package com.pelvera.internal;

import android.annotation.TargetApi;
import android.net.Uri;

import com.pelvera.internal.utilities.DebugLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@TargetApi(19)
class WebContentLoader
{
    /**
     * The holder's static field is created when SingletonHolder is first touched, so the cache is
     * built and the config listener registered on the first call, not when this class loads.
     */
    public static WebContentLoader getInstance()
    {
        return SingletonHolder.INSTANCE;
    }
    
    public void load(String urlString, final Callback callback)
    {
        // A null or empty URL is reported through the callback rather than thrown, and no cache
        // lookup or request happens.
        if(urlString == null || urlString.isEmpty())
        {
            if(callback != null)
            {
                callback.error(new IllegalArgumentException("Null or empty URL"));
            }
            
            return;
        }
        
        urlString = urlWithVersion(urlString);
        // The anonymous callback below can only capture a final local, and urlString is reassigned
        // above, so the versioned value is copied here.
        final String usedUrlString = urlString;
        
        CachedWebContent cachedContent = mDiskBackedCache.get(usedUrlString);
        
        if(cachedContent != null)
        {
            DebugLog.d(TAG, "Cache hit");
        }
        
        if(cachedContent != null)
        {
            // A fresh hit answers synchronously on the calling thread; an expired entry is dropped
            // so that the network result stored below replaces it.
            if(!cachedContent.isExpired())
            {
                if(callback != null)
                {
                    callback.loaded(cachedContent.getHtml(), cachedContent.getContentOptions());
                }
                
                return;
            }
            else
            {
                DebugLog.d(TAG, "Expired");
                mDiskBackedCache.remove(usedUrlString);
            }
        }
        
        WebRequestManager.getInstance()
                .get(usedUrlString, new WebRequestManager.WebCallback()
        {
            @Override
            public void onSuccess(String content, Map<String, List<String>> headers)
            {
                // The options are cached alongside the HTML, so a later cache hit returns the same
                // options as this fetch did.
                Map<String, String> contentOptions = parseContentOptions(headers);
                CachedWebContent cachedWebContent = new CachedWebContent();
                cachedWebContent.setUrlString(usedUrlString);
                cachedWebContent.setHtml(content);
                cachedWebContent.setContentOptions(contentOptions);
                
                mDiskBackedCache.put(usedUrlString, cachedWebContent);
                
                if(callback != null)
                {
                    callback.loaded(content, contentOptions);
                }
            }
            
            @Override
            public void onException(Exception e)
            {
                if(callback != null)
                {
                    callback.error(e);
                }
            }
        }).send();
    }
    
    private String urlWithVersion(String urlString)
    {
        Uri uri = Uri.parse(urlString);
        // appendQueryParameter adds the pair even when the URL already has a query, so existing
        // parameters are kept and sdkVersion is added at the end.
        Uri newUri = uri.buildUpon().appendQueryParameter(SDK_VERSION_PARAMETER_NAME, "1.1.6").build();
        return newUri.toString();
    }
    
    /**
     * Stores HTML obtained elsewhere under the same versioned key that load uses, replacing any
     * entry for that URL, so the next load can answer from cache.
     */
    public void updateCache(String urlString, String html, Map<String, String> contentOptions)
    {
        urlString = urlWithVersion(urlString);
        
        CachedWebContent cachedWebContent = new CachedWebContent();
        cachedWebContent.setUrlString(urlString);
        cachedWebContent.setHtml(html);
        cachedWebContent.setContentOptions(contentOptions);
        
        mDiskBackedCache.put(urlString, cachedWebContent);
    }
    
    public static Map<String, String> parseContentOptions(Map<String, List<String>> allHeaders)
    {
        Map<String, String> options = new HashMap<String, String>();
        String contentOptionsHeaderPrefix = ConfigManager.getInstance().contentOptionsHeaderPrefix;
        
        for(Map.Entry<String, List<String>> header : allHeaders.entrySet())
        {
            // Matching is a case-sensitive prefix test on the header name; the null-keyed entry
            // and headers with no values are skipped, and only the first value is kept. With
            // prefix X-Opt-, a header X-Opt-Color with values [red, blue] becomes X-Opt-Color →
            // red.
            if(header.getKey() != null && header.getKey().startsWith(contentOptionsHeaderPrefix) && header.getValue().size() > 0)
            {
                options.put(header.getKey(), header.getValue().get(0));
            }
        }
        
        return options;
    }
    
    WebContentLoader()
    {
        // Java runs instance field initializers before the constructor body, so the cache declared
        // below already exists here.
        mDiskBackedCache.init();
        
        ConfigManager.getInstance().addListener(new ConfigManager.ConfigListener()
        {
            @Override
            public void onChange(ConfigManager previous, ConfigManager current)
            {
                if(previous.maxHtmlMemoryCacheItems != current.maxHtmlMemoryCacheItems)
                {
                    mDiskBackedCache.setInMemoryCapacity(previous.maxHtmlMemoryCacheItems);
                }
                
                if(previous.maxHtmlDiskCacheItems != current.maxHtmlDiskCacheItems)
                {
                    mDiskBackedCache.setDiskCapacity(previous.maxHtmlDiskCacheItems);
                }
            }
        });
    }
    
    /**
     * Capacities are read from the config once, when the instance is built.
     */
    DiskBackedCache<String, CachedWebContent> mDiskBackedCache = new DiskBackedCache<String, CachedWebContent>(
            CachedWebContent.class, DISK_CACHE_SUBDIRECTORY, DISK_CACHE_PREFIX, DISK_CACHE_SUFFIX,
            ConfigManager.getInstance().maxHtmlMemoryCacheItems,
            ConfigManager.getInstance().maxHtmlDiskCacheItems);
    
    private static final String TAG = "WebContentLoader";
    static final String SDK_VERSION_PARAMETER_NAME = "sdkVersion";
    private static final String DISK_CACHE_SUBDIRECTORY = "XoneWebContentCache";
    private static final String DISK_CACHE_PREFIX = "com_yext_xone";
    private static final String DISK_CACHE_SUFFIX = ".xcc";

    static class CachedWebContent extends CachedObject<String>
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
            return mUrlString;
        }

        @Override
        public int getMaxAgeSeconds()
        {
            // Read from the config on every call rather than stored with the entry.
            return ConfigManager.getInstance().htmlContentMaxAge;
        }

        private String mUrlString;
        private String mHtml;
        private Map<String, String> mContentOptions;
    }

    public interface Callback
    {
        public void loaded(String content, Map<String, String> contentOptions);
        public void error(Exception e);
    }

    // Singleton Holder
    static class SingletonHolder
    {
        static WebContentLoader INSTANCE = new WebContentLoader();

        private SingletonHolder()
        {
        }
    }
}
