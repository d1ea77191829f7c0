/*
 * Builds a list of contact records on a background thread from three content-provider queries
 * (phone, email, postal). It then sorts the list with ContactComparator and, unless cancelled,
 * posts a PhotoRefreshTask carrying it to the owner's m_dispatcher. run() drives loadContacts(),
 * which merges the three cursors by contact id so that rows sharing one id are folded into a
 * single PersonRecord, attaching a PhoneAddress, EmailAddress or OtherAddress for each non-blank
 * value. cancel() may be called at any time; the flag is checked before each query and each merge
 * step, and a cancelled load skips the post.
 */
package com.briroto.android.hal;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.briroto.android.net.Contact;
import com.briroto.android.net.EmailAddress;
import com.briroto.android.net.Logger;
import com.briroto.android.net.OtherAddress;
import com.briroto.android.net.PersonRecord;
import com.briroto.android.net.PhoneAddress;

import java.util.Collections;

class ContactLoader extends Thread
{
    /**
     * Codes selecting which table typeLabel maps from; being final with constant initializers they
     * are constant variables, which is what lets them serve as case labels in typeLabel.
     */
    private final int PHONE_TYPE = 0;
    private final int EMAIL_TYPE = 1;

    /**
     * Only stores the owner and creates the empty result list; no querying happens until the
     * thread is started.
     */
    public ContactLoader(ContactPhotoProvider owner)
    {
        m_owner = owner;
        m_contacts = new VectorArray<Contact>();
        m_cancelled = false;
    }

    public void run()
    {
        // loadContacts catches every Throwable, so this call always returns and the post below
        // still runs after a failed load, carrying whatever records were merged before the
        // failure.
        loadContacts();

        // Refresh list if we're live
        if (!m_cancelled)
        {
            // Skipped when cancel() was called at any point before here, so a cancelled load never
            // delivers a list, even a complete one.
            m_owner.m_dispatcher.post(new PhotoRefreshTask(m_owner, m_contacts));
        }
    }

    public void cancel()
    {
        // Does not interrupt a query already in progress; the flag only stops the next query or
        // the next merge step.
        m_cancelled = true;
    }

    /**
     * The merge needs each cursor ordered by ascending contact id in column 0; with that order,
     * rows of one id from all three cursors arrive one after another, so comparing against the
     * last created record is enough to group them. Columns read: 0 id, 1 display name, 2 first
     * name, 3 last name, 4 type code, 5 label, 6 value.
     */
    private void loadContacts()
    {
        ContentResolver cr = m_owner.m_context.getContentResolver();
        // Declared outside the try so the finally block can close whichever cursors were opened,
        // including when a later query throws or the load is cancelled part way.
        Cursor emailCur = null;
        Cursor phoneCur = null;
        Cursor postalCur = null;

        try
        {
            // First run some queries. We'll use different URI's and selection clauses depending on
            // what exactly we're retrieving.
            if (!m_cancelled)
            {
                phoneCur = cr.query(ContactSchema.PHONE_URI, ContactSchema.PROJECTION_PHONE, null, null, ContactSchema.PHONE_SORT_ORDER);
            }
            if (!m_cancelled)
            {
                emailCur = cr.query(ContactSchema.EMAIL_URI, ContactSchema.PROJECTION_EMAIL, null, null, ContactSchema.EMAIL_SORT_ORDER);
            }
            if (!m_cancelled)
            {
                postalCur = cr.query(ContactSchema.POSTAL_URI, ContactSchema.PROJECTION_POSTAL, null, null, ContactSchema.POSTAL_SORT_ORDER);
            }

            // Iterate over queries using merge-sort
            Contact current = null;
            // An id of Integer.MAX_VALUE marks a cursor with no pending row, so it loses every
            // minimum comparison below; each id is reset to it after its row is consumed.
            int emailContactId=Integer.MAX_VALUE, phoneContactId=Integer.MAX_VALUE, postalContactId=Integer.MAX_VALUE;
            // A null display name doubles as the flag that makes the top of the loop read the
            // cursor's current row.
            String emailDisplayName = null, emailFirstName = null, emailLastName = null;
            String phoneDisplayName = null, phoneFirstName = null, phoneLastName = null;
            String postalDisplayName = null, postalFirstName = null, postalLastName = null;
            // A null cursor (query skipped by cancellation or returned null) or an empty one
            // counts as exhausted from the start.
            boolean hasMoreEmail = emailCur!=null && emailCur.moveToFirst();
            boolean hasMorePhone = phoneCur!=null && phoneCur.moveToFirst();
            boolean hasMorePostal = postalCur!=null && postalCur.moveToFirst();
            // Each pass consumes exactly one row from the cursor with the smallest pending id;
            // ties go to phone, then email, then postal. Example: phone ids 3 and 5, email 3,
            // postal 4 gives phone 3 (new record), email 3 (added to the same record), postal 4
            // (new record), phone 5 (new record).
            while (!m_cancelled && (hasMoreEmail || hasMorePhone || hasMorePostal))
            {
                // Refresh values
                if (hasMoreEmail && emailDisplayName==null)
                {
                    // Names are normalized once when the row is read; they are used only if this
                    // row starts a new record.
                    emailContactId = emailCur.getInt(0);
                    emailDisplayName = PhoneUtil.normalize(emailCur.getString(1));
                    emailFirstName = PhoneUtil.normalize(emailCur.getString(2));
                    emailLastName = PhoneUtil.normalize(emailCur.getString(3));
                }
                if (hasMorePhone && phoneDisplayName==null)
                {
                    phoneContactId = phoneCur.getInt(0);
                    phoneDisplayName = PhoneUtil.normalize(phoneCur.getString(1));
                    phoneFirstName = PhoneUtil.normalize(phoneCur.getString(2));
                    phoneLastName = PhoneUtil.normalize(phoneCur.getString(3));
                }
                if (hasMorePostal && postalDisplayName==null)
                {
                    postalContactId = postalCur.getInt(0);
                    postalDisplayName = PhoneUtil.normalize(postalCur.getString(1));
                    postalFirstName = PhoneUtil.normalize(postalCur.getString(2));
                    postalLastName = PhoneUtil.normalize(postalCur.getString(3));
                }

                // Find next contact
                if (hasMorePhone && phoneContactId<=emailContactId && phoneContactId<=postalContactId)
                {
                    // A new record takes its names from whichever cursor first reaches that id;
                    // later rows with the same id add items but never change the names.
                    if (current==null || current.getId()!=phoneContactId)
                    {
                        // New contact record
                        current = new PersonRecord(phoneContactId, phoneFirstName, phoneLastName, phoneDisplayName, null);
                        // The record is kept even if none of its rows has a non-blank value, so a
                        // contact can appear with no items.
                        m_contacts.addElement(current);
                    }

                    // Add to last-used contact record
                    final String phoneLabel = typeLabel(PHONE_TYPE, phoneCur.getInt(4));
                    // A blank number is dropped, but the row is still consumed below.
                    String phoneNumber = phoneCur.getString(6);
                    if (!PhoneUtil.isBlank(phoneNumber))
                    {
                        current.addItem(new PhoneAddress(phoneLabel, phoneNumber));
                    }

                    // No more phone values for this ID
                    phoneContactId=Integer.MAX_VALUE;
                    // Clearing the name makes the next pass read the row the cursor moves to; the
                    // id cleared just above keeps this cursor from winning again before that read.
                    phoneDisplayName=null;
                    // When moveToNext fails the id stays at Integer.MAX_VALUE, so the other
                    // cursors drain without this one competing.
                    hasMorePhone = phoneCur.moveToNext();
                }
                else if (hasMoreEmail && emailContactId<=phoneContactId && emailContactId<=postalContactId)
                {
                    // Same grouping rule as the phone branch, reached only when no phone row has a
                    // smaller or equal pending id.
                    if (current==null || current.getId()!=emailContactId)
                    {
                        // New contact record
                        current = new PersonRecord(emailContactId, emailFirstName, emailLastName, emailDisplayName, null);
                        m_contacts.addElement(current);
                    }

                    // Add to last-used contact record
                    final String emailLabel = typeLabel(EMAIL_TYPE, emailCur.getInt(4));
                    String emailAddr = emailCur.getString(6);
                    if (!PhoneUtil.isBlank(emailAddr))
                    {
                        current.addItem(new EmailAddress(emailLabel, emailAddr));
                    }

                    // No more email values for this ID
                    emailContactId=Integer.MAX_VALUE;
                    emailDisplayName=null;
                    hasMoreEmail = emailCur.moveToNext();
                }
                else if (hasMorePostal && postalContactId<=phoneContactId && postalContactId<=emailContactId)
                {
                    // Reached only when the postal cursor holds the strictly smallest pending id.
                    if (current==null || current.getId()!=postalContactId)
                    {
                        // New contact record
                        current = new PersonRecord(postalContactId, postalFirstName, postalLastName, postalDisplayName, null);
                        m_contacts.addElement(current);
                    }

                    // Add to last-used contact record
                    final String postalLabel = postalCur.getString(5);
                    // Postal rows take their label straight from column 5 instead of mapping the
                    // numeric type through typeLabel.
                    String postalAddr = postalCur.getString(6);
                    if (!PhoneUtil.isBlank(postalAddr))
                    {
                        current.addItem(new OtherAddress(postalLabel, postalAddr));
                    }

                    // No more postal values for this ID
                    postalContactId=Integer.MAX_VALUE;
                    postalDisplayName=null;
                    hasMorePostal = postalCur.moveToNext();
                }
            }
        }
        catch (Throwable t)
        {
            // Any failure, including a query or cursor error, ends the merge early; records built
            // so far are kept, then sorted and posted.
            Logger.logThrowable(t, false);
        }
        finally
        {
            // Cleanup
            if (phoneCur!=null)
            {
                // Closing in the finally block releases each opened cursor on success,
                // cancellation and failure alike.
                phoneCur.close();
            }
            if (emailCur!=null)
            {
                emailCur.close();
            }
            if (postalCur!=null)
            {
                postalCur.close();
            }
        }

        // Sort contacts
        if (m_contacts.length()>1)
        {
            // Needed because the merge leaves records in contact-id order; ContactComparator
            // orders by normalized update value, then puts PersonRecord entries before other types
            // on ties. Skipped for zero or one record.
            Collections.sort(m_contacts, new ContactComparator());
        }
    }

    /**
     * Maps a platform ContactsContract type code to a fixed English label. Returns null for a code
     * not listed under the given kind, and for a contactType other than PHONE_TYPE or EMAIL_TYPE.
     */
    private String typeLabel(int contactType, int addressType)
    {
        String label = null;

        // Switch on type
        switch (contactType)
        {
            case PHONE_TYPE:
            {
                switch (addressType)
                {
                    case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                        label = "home";
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                        label = "work";
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                        label = "work fax";
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                        label = "home fax";
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
                        label = "pager";
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
                        label = "other";
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK:
                        label = "callback";
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_CAR:
                        label = "car";
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
                        label = "company main";
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_ISDN:
                        label = "ISDN";
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
                        label = "main";
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX:
                        label = "other fax";
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_RADIO:
                        label = "radio";
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_TELEX:
                        label = "telex";
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD:
                        label = "TTY/TDD";
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
                        label = "work mobile";
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER:
                        label = "work pager";
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                        label = "mobile";
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT:
                        label = "assistant";
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_MMS:
                        label = "MMS";
                        break;
                    // The custom type maps to this fixed word, not to any user-entered label text.
                    case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM:
                        label = "custom";
                        break;
                }
                break;
            }

            // Only five email codes are recognized; any other email type yields a null label.
            case EMAIL_TYPE:
            {
                switch (addressType)
                {
                    case ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM:
                        label = "custom";
                        break;
                    case ContactsContract.CommonDataKinds.Email.TYPE_HOME:
                        label = "home";
                        break;
                    case ContactsContract.CommonDataKinds.Email.TYPE_MOBILE:
                        label = "mobile";
                        break;
                    case ContactsContract.CommonDataKinds.Email.TYPE_WORK:
                        label = "work";
                        break;
                    case ContactsContract.CommonDataKinds.Email.TYPE_OTHER:
                        label = "other";
                        break;
                }
                break;
            }
        }

        // Return
        return label;
    }

    /**
     * Supplies the context whose content resolver is queried and the dispatcher that receives the
     * result.
     */
    private ContactPhotoProvider m_owner;
    /**
     * Filled in contact-id order during the merge, then sorted in place before being posted.
     */
    private VectorArray<Contact> m_contacts;
    /**
     * Set by cancel(); nothing here resets it, so once true it stays true for this loader.
     */
    private boolean m_cancelled;
}
