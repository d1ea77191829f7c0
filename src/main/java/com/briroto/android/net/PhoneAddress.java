/*
 * Holds a phone number with its label, strips the number to a digits-and-plus form for comparison,
 * reports address type 1, and turns the label into a numeric flag code.
 */
package com.briroto.android.net;

/**
 * Phone address implementation.
 */
public class PhoneAddress extends BaseAddress
{
    /**
     * Create a phone address.
     *
     * @param  label    Label for the phone address.
     * @param  address  Phone address.
     */
    public PhoneAddress(String label, String address)
    {
        m_label = label;
        m_address = address;

        // Compute normalized form
        m_normalized = normalizePhone(m_address);
    }

    //  AddressInfo Implementation
    @Override
    public int getType()
    {
        return 1;
    }

    @Override
    public String getLabel()
    {
        return m_label;
    }

    @Override
    public int getFlags()
    {
        // Flags come from the label through typeCodeOf, so "Work" gives 2 and "home" or a null
        // label gives 10.
        return typeCodeOf(m_label);
    }

    //  Non-API
    public static String normalizePhone(String phone)
    {
        // Make sure we have phone
        if (phone != null)
        {
            // Keep only digits and '+'
            int strLen = phone.length();
            StringBuilder result = new StringBuilder(strLen);
            char[] arr = phone.toCharArray();
            for (int ii = 0; ii < strLen; ++ii)
            {
                char ch = arr[ii];
                // Only ASCII digits and '+' survive, so "+1 (555) 010-2000" becomes
                // "+15550102000"; input with no digits yields an empty string, not null.
                if (((ch >= '0') && (ch <= '9')) ||
                     (ch == '+'))
                {
                    result.append(ch);
                }
            }
            return result.toString();
        }
        return null;
    }

    public static int typeCodeOf(String label)
    {
        // 10 is kept for a null label or any label other than the three matched below.
        int subtype = 10;

        if (label != null)
        {
            // Matching ignores case but not spaces, so " mobile" still yields 10.
            if (label.equalsIgnoreCase("mobile"))
            {
                subtype = 0;
            }
            else if (label.equalsIgnoreCase("iphone"))
            {
                subtype = 1;
            }
            else if (label.equalsIgnoreCase("work"))
            {
                subtype = 2;
            }
        }

        return subtype;
    }
}
