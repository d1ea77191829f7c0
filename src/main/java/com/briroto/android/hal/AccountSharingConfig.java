package com.briroto.android.hal;

import com.briroto.android.core.ObjectFactory;

/**
 * Static account sharing configuration: the account name, configuration key and certificate.
 */
class AccountSharingConfig
{
    public static final int KEY_BITS = 128;

    /**
     * Returns a constant account configuration key name.
     *
     * @return Qualified configuration name for the account
     */
    public static String getConfigKey()
    {
        return ObjectFactory.identity("51D7EA41717D");
    }

    /**
     * Returns the fixed account name.
     *
     * @return Static account name as a string
     */
    public static String getAccountName()
    {
        return ObjectFactory.identity("Briroto Account Sharing");
    }

    /**
     * Returns the fixed base64 encoded certificate, built once and cached.
     *
     * @return Certificate value as a string
     */
    public static String getCertificate()
    {
        if (certificate == null)
        {
            StringBuilder sb = new StringBuilder(1200);
            sb.append("MIIC/DCCAmWgAwIBAgIJAOehbVU7DVKNMA0GCSqGSIb3DQEBBQUAMIGWMQswCQYD");
            sb.append("VQQGEwJVUzELMAkGA1UECAwCV0ExEDAOBgNVBAcMB1NlYXR0bGUxEDAOBgNVBAoM");
            sb.append("B0dseW1wc2UxFDASBgNVBAsMC0RldmVsb3BtZW50MSAwHgYDVQQDDBdHbHltcHNl");
            sb.append("IEFjY291bnQgU2hhcmluZzEeMBwGCSqGSIb3DQEJARYPb3BzQGdseW1wc2UuY29t");
            sb.append("MB4XDTEzMDIwNjIzMzIzNVoXDTIzMDIwNDIzMzIzNVowgZYxCzAJBgNVBAYTAlVT");
            sb.append("MQswCQYDVQQIDAJXQTEQMA4GA1UEBwwHU2VhdHRsZTEQMA4GA1UECgwHR2x5bXBz");
            sb.append("ZTEUMBIGA1UECwwLRGV2ZWxvcG1lbnQxIDAeBgNVBAMMF0dseW1wc2UgQWNjb3Vu");
            sb.append("dCBTaGFyaW5nMR4wHAYJKoZIhvcNAQkBFg9vcHNAZ2x5bXBzZS5jb20wgZ8wDQYJ");
            sb.append("KoZIhvcNAQEBBQADgY0AMIGJAoGBAKmW6hLPj43ePz8hf9NnpIFiwzhloyt7BKFk");
            sb.append("6Ix76xD6n/6vXop9jON1h/JAxoi9diUxaCMQdaVgFudbR1mjWy/Iypso7ib+r45B");
            sb.append("9aw840NU+IGG1MuCJKlsdoBdyv2DjTTwyKDb3tKNot301W4LxNPkj8rrOmhPuX6R");
            sb.append("i/sGa4Y5AgMBAAGjUDBOMB0GA1UdDgQWBBT5sER12T7XE00TCVCLLyJKaHXdOjAf");
            sb.append("BgNVHSMEGDAWgBT5sER12T7XE00TCVCLLyJKaHXdOjAMBgNVHRMEBTADAQH/MA0G");
            sb.append("CSqGSIb3DQEBBQUAA4GBAEbjdXDWmuZmhC8GIiqWaoB6USu0JGTCzf3ySPr3DbXZ");
            sb.append("AOX5DyV3lVpK31VvA4opg1RnsWhX4soAV2nsozECRMkOJq7pf4k+a4VPbQe1Qbpv");
            sb.append("qvSp0ZQg7iMYyiRO+PhfwOQi2UzvR/x2iUH/+7vOtQ3vBiZC7tm4W94UVyankkMT");
            certificate = sb.toString();
        }
        return certificate;
    }

    /**
     * The cached base64 encoded certificate.
     */
    private static String certificate;
}
