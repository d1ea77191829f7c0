/*
 * Builds an index of contacts grouped by name from a request made through SendController's
 * tracker, then finds a contact by name and address. A constructor run from getInstance or
 * ensureInstance creates the map and the request, and registers this object as the request's
 * listener. When onEvent sees event 65539 with bit 1 of it set, it reads the request's contacts
 * into the map and drops the request. Until then the map is empty and findContact returns null.
 * The map and request are static, so every caller shares one copy.
 */
package com.briroto.android.kit.send;

import com.briroto.android.api.BrirotoClient;
import com.briroto.android.api.EventListener;
import com.briroto.android.net.AddressInfo;
import com.briroto.android.net.Contact;
import com.briroto.android.net.GroupList;
import com.briroto.android.core.GArray;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public class ContactDirectory implements EventListener
{
    /**
     * Set in loadContacts and cleared to null once its contacts have been copied into the map.
     */
    private static GroupList contactQuery;
    /**
     * Keys are contact names; each list holds contacts with that name in arrival order, with no
     * two equal by equals.
     */
    private static Map<String, LinkedList<Contact>> contactsByName = null;
    private static ContactDirectory instance;

    private ContactDirectory()
    {
        loadContacts();
    }

    /**
     * Gets singleton's instance.
     * @return Singleton's instance.
     */
    public static synchronized ContactDirectory getInstance()
    {
        if (instance == null)
        {
            instance = new ContactDirectory();
        }

        return instance;
    }

    public static synchronized void ensureInstance()
    {
        if (instance == null)
        {
            instance = new ContactDirectory();
        }
    }

    /**
     * Loads contacts.
     */
    private void loadContacts()
    {
        contactsByName = new HashMap<String, LinkedList<Contact>>();

        // The listener is added right after the request is created, so this instance's onEvent
        // receives the request's results.
        contactQuery = SendController.getInstance(null).getTracker().createRequest(null, 3);
        contactQuery.addListener(this);
    }

    @Override
    public void onEvent(BrirotoClient client, int evt, int it, Object extra)
    {
        if (evt == 65539)
        {
            // Only a value of it with bit 1 set reads the contacts; other values leave the request
            // and the map as they are.
            if ((it & 1) != 0)
            {
                GArray<Contact> groups = contactQuery.getGroups();
                contactQuery = null;
                Iterator<Contact> iterator = groups.iterator();
                while (iterator.hasNext())
                {
                    Contact contact = iterator.next();
                    LinkedList<Contact> sameNamedContacts = contactsByName.get(contact.getName());
                    // A new list is stored under the name only when a contact is added to it, so
                    // the map never keeps an empty list.
                    if (null == sameNamedContacts)
                    {
                        sameNamedContacts = new LinkedList<Contact>();
                    }
                    else if (containsContact(sameNamedContacts, contact))
                    {
                        continue;
                    }

                    sameNamedContacts.add(contact);
                    contactsByName.put(contact.getName(), sameNamedContacts);
                }
            }
        }
    }

    /**
     * Scans the list in a straight line and stops at the first element equal to contact, so the
     * cost grows with the number of same-named contacts.
     */
    private boolean containsContact(LinkedList<Contact> sameNamedContacts, Contact contact)
    {
        boolean bContains = false;
        Iterator<Contact> iterator = sameNamedContacts.iterator();
        while (iterator.hasNext())
        {
            Contact curItem = iterator.next();
            if (curItem.equals(contact))
            {
                bContains = true;
                break;
            }
        }
        return bContains;
    }


    /**
     * Finds contact by name and address.
     * @param name Name.
     * @param address Address.
     * @return Found contact or null if not found.
     */
    public Contact findContact(String name, String address)
    {
        // The name must match the key exactly. Lists are searched in insertion order and the first
        // contact with an exact address match wins. For example, if two contacts named "Ann" both
        // list "x", the one added first is returned.
        LinkedList<Contact> suspectedList = contactsByName.get(name);
        if (null != suspectedList)
        {
            Iterator<Contact> iter = suspectedList.iterator();
            while (iter.hasNext())
            {
                Contact suspectedContact = iter.next();
                Iterator<AddressInfo> itemIter = suspectedContact.getItems().iterator();
                while (itemIter.hasNext())
                {
                    AddressInfo entry = itemIter.next();
                    if (entry.getAddress().equals(address))
                    {
                        return suspectedContact;
                    }
                }
            }
        }
        return null;
    }
}
