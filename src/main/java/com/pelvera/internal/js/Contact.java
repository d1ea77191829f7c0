package com.pelvera.internal.js;

import android.content.ContentValues;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A contact sent by a listing page to be added to the address book, read from its JSON:
 * firstName, lastName, organizationName, website, phones [{number, type}], emails
 * [{emailAddress, type}] and address {street, city, region, postalCode, country}. The types are
 * the ContactsContract type numbers that the page finds in module.constants.contact.
 */
class Contact {
    private final String mFirstName;
    private final String mLastName;
    private final String mOrganizationName;
    private final String mWebsite;
    private final JSONObject mAddress;
    private final List<Phone> mPhones = new ArrayList<Phone>();
    private final List<Email> mEmails = new ArrayList<Email>();

    Contact(JSONObject json) throws JSONException {
        mFirstName = json.optString("firstName");
        mLastName = json.optString("lastName");
        mOrganizationName = json.optString("organizationName");
        mWebsite = json.optString("website");
        mAddress = json.optJSONObject("address");

        JSONArray phones = json.optJSONArray("phones");
        if (phones != null) {
            for (int i = 0; i < phones.length(); i++) {
                JSONObject phone = phones.getJSONObject(i);
                mPhones.add(new Phone(phone.getString("number"), phone.optString("type",
                        String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_OTHER))));
            }
        }
        JSONArray emails = json.optJSONArray("emails");
        if (emails != null) {
            for (int i = 0; i < emails.length(); i++) {
                JSONObject email = emails.getJSONObject(i);
                mEmails.add(new Email(email.getString("emailAddress"), email.optString("type",
                        String.valueOf(ContactsContract.CommonDataKinds.Email.TYPE_OTHER))));
            }
        }
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public String getOrganizationName() {
        return mOrganizationName;
    }

    public List<Phone> getPhones() {
        return mPhones;
    }

    public List<Email> getEmails() {
        return mEmails;
    }

    public List<ContentValues> getPhonesAsContentValuesList() {
        List<ContentValues> list = new ArrayList<ContentValues>();
        for (Phone phone : mPhones) {
            ContentValues values = new ContentValues();
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phone.getNumber());
            values.put(ContactsContract.CommonDataKinds.Phone.TYPE, phone.getType());
            list.add(values);
        }
        return list;
    }

    public List<ContentValues> getEmailsAsContentValuesList() {
        List<ContentValues> list = new ArrayList<ContentValues>();
        for (Email email : mEmails) {
            ContentValues values = new ContentValues();
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
            values.put(ContactsContract.CommonDataKinds.Email.DATA, email.getEmailAddress());
            values.put(ContactsContract.CommonDataKinds.Email.TYPE, email.getType());
            list.add(values);
        }
        return list;
    }

    public ContentValues getWebsiteAsContentValues() {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.Website.URL, mWebsite);
        values.put(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_WORK);
        return values;
    }

    public ContentValues getAddressAsContentValues() {
        JSONObject address = mAddress != null ? mAddress : new JSONObject();
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.StructuredPostal.STREET, address.optString("street"));
        values.put(ContactsContract.CommonDataKinds.StructuredPostal.CITY, address.optString("city"));
        values.put(ContactsContract.CommonDataKinds.StructuredPostal.REGION, address.optString("region"));
        values.put(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, address.optString("postalCode"));
        values.put(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, address.optString("country"));
        values.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
        return values;
    }

    static class Phone {
        private final String mNumber;
        private final String mType;

        Phone(String number, String type) {
            mNumber = number;
            mType = type;
        }

        public String getNumber() {
            return mNumber;
        }

        public String getType() {
            return mType;
        }
    }

    static class Email {
        private final String mEmailAddress;
        private final String mType;

        Email(String emailAddress, String type) {
            mEmailAddress = emailAddress;
            mType = type;
        }

        public String getEmailAddress() {
            return mEmailAddress;
        }

        public String getType() {
            return mType;
        }
    }
}
