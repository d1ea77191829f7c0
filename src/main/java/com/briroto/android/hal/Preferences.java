package com.briroto.android.hal;

import com.briroto.android.core.GCommon;

/**
 * <code>Preferences</code> stores long values by key.
 */
public interface Preferences extends GCommon
{
    /**
     *
     * @param key
     * @param defaultValue
     * @return
     */
    public long getLong(String key, long defaultValue);

    /**
     *
     * @param key
     * @param value
     */
    public void putLong(String key, long value);
}
