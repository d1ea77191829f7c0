package com.briroto.android.net;

/**
 * Numeric keys of the kit's codes (invite codes, ticket codes, ids).
 */
class CodeUtil
{
    /**
     * The code read as a base-36 number: letters and digits count, case is ignored, anything
     * else (such as '-' separators) is skipped.  Codes longer than twelve characters wrap around,
     * so the key stays a plain long.
     *
     * @return  the key, or 0 for a null code or one without letters or digits
     */
    public static long toLong(String code)
    {
        long value = 0L;
        if (null == code)
        {
            return value;
        }
        for (int i = 0; i < code.length(); ++i)
        {
            int digit = Character.digit(code.charAt(i), 36);
            if (digit >= 0)
            {
                value = value * 36 + digit;
            }
        }
        return value;
    }
}
