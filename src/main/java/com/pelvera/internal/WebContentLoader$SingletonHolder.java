package com.pelvera.internal;

// Singleton Holder
class WebContentLoader$SingletonHolder
{
    /**
     * Created when the holder class is first used, so getInstance builds the loader lazily.
     */
    static WebContentLoader INSTANCE = new WebContentLoader();
    
    private WebContentLoader$SingletonHolder()
    {
    }
}
