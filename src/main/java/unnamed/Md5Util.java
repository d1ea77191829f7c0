package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of a whole stream, and comparison of two digests.
 */
final class Md5Util
{
    private Md5Util()
    {
    }

    /**
     * Reads the stream to its end; the caller closes it.
     */
    static byte[] digest(InputStream in) throws IOException
    {
        MessageDigest md5;
        try
        {
            md5 = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IOException("MD5 not available");
        }
        byte[] buf = new byte[1024];
        while (true)
        {
            int count = in.read(buf, 0, buf.length);
            if (count < 0)
                break;

            md5.update(buf, 0, count);
        }
        return md5.digest();
    }

    static boolean isEqual(byte[] a, byte[] b)
    {
        return MessageDigest.isEqual(a, b);
    }
}
