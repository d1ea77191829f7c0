package com.briroto.android.hal;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Shared preferences based implementation of the Preferences.
 */
class SharedPreferencesStore implements Preferences
{
    /**
     * Shared preferences file name that maps to our store
     */
    public static final String PREFS_NAME = "com.briroto.android.v2.preferences";

    /**
     * Creates an instance of SharedPreferencesStore object
     *
     * @param context Android activity context
     */
    public SharedPreferencesStore(Context context)
    {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Sets a value in the persistent store.
     *
     * @param key   Key associated with the value as a string
     * @param value Long value to persist
     */
    @Override
    public void putLong(String key, long value)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    /**
     * Retrieves a value from the persistent store.
     *
     * @param key          Key associated with the value as a string
     * @param defaultValue Value to be returned as default (if the key does not exist)
     *
     * @return Retrieved value as an long, or the default value if the key
     * is not found in the store
     */
    @Override
    public long getLong(String key, long defaultValue)
    {
        return prefs.getLong(key, defaultValue);
    }

    /**
     * Shared preferences object
     */
    private SharedPreferences prefs;
}
