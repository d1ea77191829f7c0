package com.briroto.android.net;

/**
 * Email address implementation.
 */
public class EmailAddress extends BaseAddress
{
    /**
     * Create an email address.
     *
     * @param  label    Label for the email address.
     * @param  address  Email address.
     */
    public EmailAddress(String label, String address)
    {
        m_label = label;
        m_address = address;

        // Compute normalized form
        m_normalized = normalizeEmail(m_address);
    }

    //  AddressInfo Implementation
    @Override
    public int getType()
    {
        return 2;
    }

    @Override
    public String getLabel()
    {
        return m_label;
    }

    @Override
    public int getFlags()
    {
        return 0;
    }

    //  Non-API
    public static String normalizeEmail(String email)
    {
        return (email == null ? null : email.trim().toLowerCase());
    }
}
