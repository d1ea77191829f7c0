package com.briroto.android.net;

import com.briroto.android.api.BrirotoClient;
import com.briroto.android.api.Invite;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.PhoneUtil;
import com.briroto.android.hal.VectorArray;

/**
 * The session's recent recipients, most recent first; a recipient already listed (same type and
 * address) moves to the front instead of being added twice.
 */
class RecipientManager implements ContactStore
{
    public RecipientManager()
    {
        _contacts = new VectorArray<Invite>();
    }

    //=====================
    // ContactStore Methods
    //=====================

    @Override
    public void addItem(BrirotoClient item)
    {
        _session = (Session)item;
    }

    @Override
    public void stop()
    {
        _session = null;
    }

    /**
     * Nothing is held back while inactive.
     */
    @Override
    public void setActive(boolean active)
    {
        _active = active;
    }

    @Override
    public void addContact(Invite contact)
    {
        if ((null == contact) || PhoneUtil.isEmpty(contact.getAddress()))
        {
            return;
        }
        int index = indexOf(contact);
        if (index >= 0)
        {
            _contacts.removeElementAt(index);
        }
        _contacts.insertElementAt(contact, 0);
    }

    @Override
    public boolean removeContact(Invite contact)
    {
        int index = indexOf(contact);
        if (index < 0)
        {
            return false;
        }
        _contacts.removeElementAt(index);
        return true;
    }

    @Override
    public void removeAt(int index)
    {
        if ((index >= 0) && (index < _contacts.length()))
        {
            _contacts.removeElementAt(index);
        }
    }

    @Override
    public GArray<Invite> getContacts()
    {
        return _contacts;
    }

    /**
     * Recipients whose name or address contains the text, ignoring case.
     */
    @Override
    public GArray<Invite> findByName(String name)
    {
        VectorArray<Invite> found = new VectorArray<Invite>();
        if (PhoneUtil.isEmpty(name))
        {
            return found;
        }
        String query = name.toLowerCase();
        int count = _contacts.length();
        for (int ii = 0; ii < count; ii++)
        {
            Invite contact = _contacts.elementAt(ii);
            String contactName = contact.getName();
            String address = contact.getAddress();
            if (((null != contactName) && contactName.toLowerCase().contains(query))
                || ((null != address) && address.toLowerCase().contains(query)))
            {
                found.addElement(contact);
            }
        }
        return found;
    }

    //=========================
    // Private Methods
    //=========================

    private int indexOf(Invite contact)
    {
        if (null == contact)
        {
            return -1;
        }
        int count = _contacts.length();
        for (int ii = 0; ii < count; ii++)
        {
            Invite test = _contacts.elementAt(ii);
            if ((test.getType() == contact.getType()) && PhoneUtil.safeEquals(test.getAddress(), contact.getAddress()))
            {
                return ii;
            }
        }
        return -1;
    }

    private VectorArray<Invite>         _contacts;              // Recent recipients
    private Session                     _session;               // Session reference
    private boolean                     _active;                // Session activity
}
