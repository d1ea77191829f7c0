package unnamed;

import java.util.Base64;

/**
 * Decodes Base64 text, such as a Content-MD5 header, into bytes.
 */
final class Base64Codec
{
    private static final Base64Codec instance = new Base64Codec();

    private Base64Codec()
    {
    }

    static Base64Codec getInstance()
    {
        return instance;
    }

    /**
     * Malformed text throws IllegalArgumentException.
     */
    final byte[] decode(String text)
    {
        return Base64.getDecoder().decode(text);
    }
}
