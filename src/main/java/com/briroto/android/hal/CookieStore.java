/*
 * Key-value store with a secure option on writes; AuthReceiver passes one from
 * PlatformFactory.createKeychain to account loading.
 */
package com.briroto.android.hal;

import com.briroto.android.core.GCommon;

/**
 * <code>CookieStore</code> stores keys and values.
 */
public interface CookieStore extends GCommon
{
    public String getCookieValue(String key);
    
    public boolean hasCookie(String key);

    public boolean storeCookie(String key, String value, boolean secure);
}
