/*
 * Reads and splits the fixed 10-byte header: a 3-byte length at byte 0, a 3-byte offset at byte 3
 * and a 4-byte count at byte 6, each little-endian.
 */
package prirotor.a;

import java.io.IOException;
import java.io.InputStream;
import com.app.encoding.Streams;
import com.app.logging.Logger;

public final class HeaderParser {
  private static final Logger registry = Logger.forTag("prirotor.internal.RlibReader");

  public static int readLength(byte[] buffer) {
    return readLittleEndian(buffer, 0, 3);
  }

  public static int readOffset(byte[] buffer) {
    return readLittleEndian(buffer, 3, 3);
  }

  public static int readCount(byte[] buffer) {
    return readLittleEndian(buffer, 6, 4);
  }

  /**
   * Only lengths 3 and 4 are handled. With length 3, the bytes 01 02 03 give 0x030201, which is
   * 197121.
   */
  private static int readLittleEndian(byte[] buffer, int offset, int length) {
    int value =
        ((buffer[offset + 0] & 0xFF) << 0)
            | ((buffer[offset + 1] & 0xFF) << 8)
            | ((buffer[offset + 2] & 0xFF) << 16);

    if (length == 3) {
      return value;
    }

    return value | ((buffer[offset + 3] & 0xFF) << 24);
  }

  public static int readHeader(InputStream stream, byte[] buffer) throws IOException {
    return Streams.readFully(stream, buffer, 10);
  }
}
