/*
 * Reads blocks from a stream like PlainStreamReader, but decrypts each block with a stream cipher
 * before loading it into the BitReader. The key is built from the cipher type, then key1, key2 and
 * source in that order. The static encrypt builds its key from the same four inputs in the same
 * order and applies it to the whole array.
 */
package prirotor.a;

import java.io.IOException;
import java.io.InputStream;
import com.app.encoding.Streams;
import com.cipher.core.StreamCipher;
import prirotor.RouteException;

public final class EncryptedStreamReader extends PlainStreamReader {
  private final StreamCipher cipher;

  public EncryptedStreamReader(
      InputStream stream, String key1, int key2, int source, String cipherType) {
    super(stream);

    byte[] cipherMode = StreamCipher.newKey(cipherType);
    StreamCipher.addString(cipherMode, key1);
    StreamCipher.addInt(cipherMode, key2);
    StreamCipher.addInt(cipherMode, source);
    cipher = new StreamCipher(cipherMode);
  }

  @Override
  public final void read(BitReader bitReader, int numBits) throws RouteException {
    byte[] buffer = new byte[numBits + 4];

    try {
      // +4 zeroes added for padding
      int bytesRead = Streams.readFully(getStream(), buffer, numBits);
      if (bytesRead != numBits) {
        throw new RouteException("Error reading stream");
      }

      // Only the numBits bytes actually read are passed to the cipher, and the four extra bytes
      // stay zero.
      cipher.crypt(buffer, numBits);
    } catch (IOException e) {
      throw new RouteException("Error reading stream");
    }

    bitReader.load(buffer, 0, numBits);
  }

  public static void encrypt(byte[] data, String key1, int key2, int source, String cipherType) {
    byte[] cipherMode = StreamCipher.newKey(cipherType);
    StreamCipher.addString(cipherMode, key1);
    StreamCipher.addInt(cipherMode, key2);
    StreamCipher.addInt(cipherMode, source);
    StreamCipher.cryptWithKey(data, data.length, cipherMode);
  }
}
