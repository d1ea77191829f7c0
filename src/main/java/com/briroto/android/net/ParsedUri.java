package com.briroto.android.net;

import com.briroto.android.core.GArray;
import com.briroto.android.hal.PhoneUtil;
import com.briroto.android.hal.VectorArray;

/**
 * A link split into its scheme and its "/"-separated segments.
 *
 */
class ParsedUri implements InviteLink
{
    /**
     * @constructor
     * @param uriString
     * the link
     */
    public ParsedUri(String uriString)
    {
        m_uri = uriString;
    }

    // InviteLink method
    @Override public String getUriString()
    {
        return m_uri;
    }

    // InviteLink method
    @Override public String getSecret()
    {
        // This returns the scheme, which stays null when the link has no ':'.
        return m_scheme;
    }

    // InviteLink method
    @Override public GArray<String> getAliases()
    {
        return m_segments;
    }

    public static InviteLink parse(String uriString)
    {
        // Create a new ParsedUri.
        ParsedUri uri = new ParsedUri(uriString);

        // Find the next piece.
        int index = 0;
        // Only the first ':' is used, so colons later in the link stay inside the segments.
        int scheme = uriString.indexOf(':', index);
        if (-1 != scheme)
        {
            // Store scheme.
            uri.m_scheme = PhoneUtil.substring(uriString, 0, scheme);
            index = scheme + 1;
        }

        // Split the rest into segments.
        uri.m_segments = PhoneUtil.split(PhoneUtil.substringFrom(uriString, index), "/");

        return uri;
    }

    private String m_uri;
    private String m_scheme;
    private VectorArray<String> m_segments;
}
