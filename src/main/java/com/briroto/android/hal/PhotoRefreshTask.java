package com.briroto.android.hal;

import com.briroto.android.net.Contact;

/**
 * Delivers the loaded photos to the owner, on whichever scheduler posts it.
 */
class PhotoRefreshTask implements Runnable
{
    public PhotoRefreshTask(ContactPhotoProvider owner, VectorArray<Contact> contacts)
    {
        m_owner = owner;
        m_contacts = contacts;
    }
    
    @Override
    public void run()
    {
        m_owner.setPhotos(m_contacts);
    }

    private ContactPhotoProvider m_owner;
    private VectorArray<Contact> m_contacts;
}
