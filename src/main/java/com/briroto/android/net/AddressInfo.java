package com.briroto.android.net;

import com.briroto.android.core.GCommon;

/**
 * Interface definition for address information.
 */
public interface AddressInfo extends GCommon
{
    /**
     * Getter for label text to show the user.
     *
     * @return String data.
     */
    String getLabel();

    /**
     * Getter for flags indicating type of data.
     *
     * @return Flags value.
     */
    int getFlags();

    /**
     * Getter for note text to show the user.
     *
     * @return String data.
     */
    String getNormalizedAddress();

    /**
     * Getter for address text to show the user.
     *
     * @return String data.
     */
    String getAddress();

    /**
     * Getter for type of data.
     *
     * @return Type value.
     */
    int getType();
}
