package com.briroto.android.hal;

import android.content.Context;
import android.content.SharedPreferences;

class KeychainStore implements CookieStore
{
    /**
     * The Android shared preferences file name.
     */
    public static final String KEYCHAIN_PREFS_NAME = "com.briroto.android.v2.keychain";

    public KeychainStore(Context context)
    {
        // open
        m_prefs = context.getSharedPreferences(KEYCHAIN_PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public boolean storeCookie(String cookie, String value, boolean secure)
    {
        SharedPreferences.Editor e = m_prefs.edit();
        e.putString(cookie, value);
        // commit() writes synchronously, so this blocks the calling thread.
        e.commit();
        return true;
    }

    @Override
    public String getCookieValue(String cookie)
    {
        return m_prefs.getString(cookie, null);
    }
    
    @Override
    public boolean hasCookie(String cookie)
    {
        // This removes the entry and always returns true; it does not check whether the entry
        // exists.
        SharedPreferences.Editor e = m_prefs.edit();
        e.remove(cookie);
        e.commit();
        return true;
    }

    private SharedPreferences m_prefs;
}
