package com.briroto.android.hal;

import android.database.ContentObserver;

class ContactObserver extends ContentObserver
{
    final ContactPhotoProvider provider;

    public ContactObserver(ContactPhotoProvider provider)
    {
        // No handler, so onChange runs on the notifying thread and only sets a flag.
        super(null);

        this.provider = provider;
    }

    @Override
    public void onChange(boolean selfChange)
    {
        super.onChange(selfChange);
        // Read in setActive(true) to trigger a reload.
        provider.m_changed = true;
    }

    @Override
    public boolean deliverSelfNotifications()
    {
        return true;
    }    
}
