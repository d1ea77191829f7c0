package com.briroto.android.net;

/**
 * Other address implementation.
 */
public class OtherAddress extends BaseAddress
{
    /**
     * Create an other address.
     *
     * @param  label    Label for the address.
     * @param  address  Address.
     */
    public OtherAddress(String label, String address)
    {
        m_label = label;
        m_address = address;

        // Compute normalized form
        m_normalized = normalizeText(m_address);
    }

    //  AddressInfo Implementation
    @Override
    public int getType()
    {
        return 4;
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
    public static String normalizeText(String text)
    {
        // Same rule as email normalization: trimmed and lowercased, and null stays null.
        return (text == null ? null : text.trim().toLowerCase());
    }
}
