package com.briroto.android.hal.crypto;

/**
 * Lower-case hexadecimal text of a byte array.
 */
public class HexEncoder
{
    /**
     * @param bytes     the bytes to encode
     * @param maxDigits the most hex digits to return; 0 returns them all
     */
    public static String encode(byte[] bytes, int maxDigits)
    {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes)
        {
            builder.append(Character.forDigit((b >> 4) & 0xF, 16));
            builder.append(Character.forDigit(b & 0xF, 16));
        }
        if ((maxDigits > 0) && (builder.length() > maxDigits))
        {
            builder.setLength(maxDigits);
        }
        return builder.toString();
    }
}
