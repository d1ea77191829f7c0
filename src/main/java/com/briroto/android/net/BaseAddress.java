package com.briroto.android.net;

/**
 * Base address implementation holding label, address and normalized form.
 */
abstract class BaseAddress extends Address
{
    //  AddressInfo Implementation
    @Override
    public String getAddress()
    {
        return m_address;
    }

    @Override
    public String getNormalizedAddress()
    {
        return m_normalized;
    }

    //  Members (non-API)
    protected String m_address;
    protected String m_label;
    /**
     * Set by each subclass constructor from the address; it is null when the address is null.
     */
    protected String m_normalized;
}
