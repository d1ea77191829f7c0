/*
 * Resolves the contacts provider's column names, content URIs, selections and sort orders once, by
 * reflection, and publishes them as static fields for query code. Every projection lists its
 * columns in the same order, so the INDEX_ constants read id, display name, given name, family
 * name, type, label and value from a phone, phone lookup, email or postal cursor alike. If any
 * class or field can't be loaded, the exception is caught and logged, and every field not yet
 * assigned keeps its null value.
 */
package com.briroto.android.hal;

import android.net.Uri;
import android.util.Log;

import com.briroto.android.net.Logger;

abstract class ContactSchema
{
    /**
     * Positions into every PROJECTION_ array below; reordering an array requires changing these to
     * match.
     */
    public final static int INDEX_ID = 0;
    public final static int INDEX_DISPLAY_NAME = 1;
    public final static int INDEX_GIVEN_NAME = 2;
    public final static int INDEX_FAMILY_NAME = 3;
    public final static int INDEX_TYPE = 4;
    public final static int INDEX_LABEL = 5;
    public final static int INDEX_VALUE = 6;
    
    /**
     * The projection fields start as null and are filled by initContactSchema; after a failed
     * initialization some or all of them are still null.
     */
    public static String[] PROJECTION_PHONE = null;
    public static String[] PROJECTION_PHONE_LOOKUP = null;
    public static String[] PROJECTION_EMAIL = null;
    public static String[] PROJECTION_EMAIL_ALIAS = null;
    public static String[] PROJECTION_POSTAL = null;
    
    public static Uri PHONE_URI = null;
    public static Uri EMAIL_URI = null;
    public static Uri POSTAL_URI = null;
    public static Uri PHONE_LOOKUP_FILTER_URI = null;
    public static Uri EMAIL_LOOKUP_URI = null;
    
    public static String PHONE_SORT_ORDER = null;
    public static String PHONE_FILTER_SELECTION = null;
    public static String EMAIL_FILTER_SELECTION = null;
    public static String EMAIL_SORT_ORDER = null;
    public static String PHONE_SELECTION = null;
    public static String POSTAL_FILTER_SELECTION = null;
    public static String POSTAL_SORT_ORDER = null;
    
    public static void initContactSchema()
    {
        // POSTAL_SORT_ORDER is the last value assigned, so it is non-null only after a complete
        // run. A call after success returns at once, while a call after a failure repeats the
        // whole lookup.
        if (null == POSTAL_SORT_ORDER)
        {
            try
            {
                // ContactsContract is resolved by reflection; on failure the fields stay null.
                final Class<?> cpc = Class.forName("android.provider.ContactsContract$Contacts");
                final Class<?> csn = Class.forName("android.provider.ContactsContract$CommonDataKinds$StructuredName");
                final Class<?> cp = Class.forName("android.provider.ContactsContract$CommonDataKinds$Phone");
                final Class<?> ce = Class.forName("android.provider.ContactsContract$CommonDataKinds$Email");
                final Class<?> cpa = Class.forName("android.provider.ContactsContract$CommonDataKinds$StructuredPostal");
                final Class<?> cpl = Class.forName("android.provider.ContactsContract$PhoneLookup");
                
                // Static fields are read with a null receiver; a field of another type throws
                // ClassCastException, which is handled like a missing class.
                final String DISPLAY_NAME = (String)cpc.getField("DISPLAY_NAME").get(null);
                final String GIVEN_NAME = (String)csn.getField("GIVEN_NAME").get(null);
                final String FAMILY_NAME = (String)csn.getField("FAMILY_NAME").get(null);
                final String CONTACT_ID_P = (String)cp.getField("CONTACT_ID").get(null);
                final String TYPE_P = (String)cp.getField("TYPE").get(null);
                final String LABEL_P = (String)cp.getField("LABEL").get(null);
                final String NUMBER = (String)cp.getField("NUMBER").get(null);
                final String ID_PL = (String)cpl.getField("_ID").get(null);
                final String TYPE_PL = (String)cpl.getField("TYPE").get(null);
                final String LABEL_PL = (String)cpl.getField("LABEL").get(null);
                final String NUMBER_PL = (String)cpl.getField("NUMBER").get(null);
                final String CONTACT_ID_E = (String)ce.getField("CONTACT_ID").get(null);
                final String TYPE_E = (String)ce.getField("TYPE").get(null);
                final String LABEL_E = (String)ce.getField("LABEL").get(null);
                final String ADDRESS = (String)ce.getField("ADDRESS").get(null);
                final String CONTACT_ID_PA = (String)cpa.getField("CONTACT_ID").get(null);
                final String TYPE_PA = (String)cpa.getField("TYPE").get(null);
                final String LABEL_PA = (String)cpa.getField("LABEL").get(null);
                final String FORMATTED_ADDRESS = (String)cpa.getField("FORMATTED_ADDRESS").get(null);
                
                PROJECTION_PHONE = new String[] {
                    CONTACT_ID_P,
                    DISPLAY_NAME,
                    GIVEN_NAME,
                    FAMILY_NAME,
                    TYPE_P,
                    LABEL_P,
                    NUMBER
                };
                // The lookup projection uses the lookup table's own _ID, TYPE, LABEL and NUMBER
                // columns in place of the phone data columns, keeping the same index order.
                PROJECTION_PHONE_LOOKUP = new String[] {
                    ID_PL,
                    DISPLAY_NAME,
                    GIVEN_NAME,
                    FAMILY_NAME,
                    TYPE_PL,
                    LABEL_PL,
                    NUMBER_PL
                };
                PROJECTION_EMAIL = new String[] {
                    CONTACT_ID_E,
                    DISPLAY_NAME,
                    GIVEN_NAME,
                    FAMILY_NAME,
                    TYPE_E,
                    LABEL_E,
                    ADDRESS
                };
                // Both names refer to the same array instance, so changing an element through one
                // changes the other.
                PROJECTION_EMAIL_ALIAS = PROJECTION_EMAIL;
                PROJECTION_POSTAL = new String[] {
                    CONTACT_ID_PA,
                    DISPLAY_NAME,
                    GIVEN_NAME,
                    FAMILY_NAME,
                    TYPE_PA,
                    LABEL_PA,
                    FORMATTED_ADDRESS
                };
                
                // Assigned after the projections, so a failure here leaves the projections filled
                // but the URIs and later strings null.
                PHONE_URI = (Uri)cp.getField("CONTENT_URI").get(null);
                EMAIL_URI = (Uri)ce.getField("CONTENT_URI").get(null);
                POSTAL_URI = (Uri)cpa.getField("CONTENT_URI").get(null);
                PHONE_LOOKUP_FILTER_URI = (Uri)cpl.getField("CONTENT_FILTER_URI").get(null);
                EMAIL_LOOKUP_URI = (Uri)ce.getField("CONTENT_LOOKUP_URI").get(null);
                
                PHONE_SORT_ORDER = CONTACT_ID_P + " ASC";
                // Compares the lower-cased address column with the lower-cased bound argument, so
                // values that differ only in letter case still match; the query needs exactly one
                // selection argument.
                EMAIL_FILTER_SELECTION = "LOWER(" + PROJECTION_EMAIL[INDEX_VALUE] + ") == LOWER(?)";
                // Sorting by the contact id keeps the rows of one contact next to each other.
                EMAIL_SORT_ORDER = PROJECTION_EMAIL[INDEX_ID] + " ASC";
                // Same case-insensitive comparison, applied to the formatted postal address.
                POSTAL_FILTER_SELECTION = "LOWER(" + PROJECTION_POSTAL[INDEX_VALUE] + ") == LOWER(?)";
                POSTAL_SORT_ORDER = PROJECTION_POSTAL[INDEX_ID] + " ASC";
            }
            catch (final Throwable t)
            {
                Logger.log(Log.DEBUG, "ContactsContract class not found.  Reverting back to just using older Contacts class.");
            }
        }
    }
}
