/*
 * Decodes integer arrays from a BitReader and, as a BlockReader, feeds consecutive slices of an
 * in-memory byte array into a BitReader. decodeInts reads a count, then a CodingHeader, then the
 * values in the header's mode, and then applies each of the header's two filters in turn. The read
 * position pos is shared: read advances it, and reset moves it back to byte 10.
 */
package prirotor.a;

import com.codec.compress.core.Decompressor;
import java.io.IOException;
import prirotor.RouteException;

public final class ChunkReader implements BlockReader {
  private byte[] data;
  private int limit;
  private int pos;

  private ChunkReader() {}

  /**
   * Returns null when the leading count, an order-8 unsigned exp-Golomb code, is zero. Only mode 5
   * uses num, where num / 8 gives the bytes per value.
   */
  public static int[] decodeInts(BitReader bitReader, int num) {
    int numIntsTotal = bitReader.readUnsigned(8);
    if (numIntsTotal == 0) {
      return null;
    }
    int[] ints = new int[numIntsTotal];

    CodingHeader header = new CodingHeader(bitReader);
    byte coefficient = header.getCoefficient();

    // Modes 0 and 6 use signed exp-Golomb codes and mode 1 unsigned ones. Modes 2 and 3 read
    // fixed-width fields of coefficient bits. Any mode not listed, such as 4 or 7, throws Error.
    switch (header.getMode()) {
      case 0:
        {
          for (int i = 0; i < numIntsTotal; i++) {
            ints[i] = bitReader.readValue(coefficient);
          }
          break;
        }
      case 1:
        {
          for (int i = 0; i < numIntsTotal; i++) {
            ints[i] = bitReader.readUnsigned(coefficient);
          }
          break;
        }
      case 2:
        {
          for (int i = 0; i < numIntsTotal; i++) {
            ints[i] = bitReader.readSigned(coefficient);
          }
          break;
        }
      case 3:
        {
          for (int i = 0; i < numIntsTotal; i++) {
            ints[i] = bitReader.readBitField(coefficient);
          }
          break;
        }
      case 5:
        {
          // compressed frame, little-endian values of num / 8 bytes each
          byte[] lzoChunk = bitReader.readBytes(bitReader.readUnsigned(3));
          // The compressed length comes from an order-3 exp-Golomb code, and readBytes first skips
          // to the next word boundary. The output buffer holds exactly numIntsTotal values of num
          // / 8 bytes each.
          byte[] decompressed = new byte[(num / 8) * numIntsTotal];
          try {
            new Decompressor().decompress(lzoChunk, decompressed);
          } catch (IOException e) {
            throw new RuntimeException("Unzipping failed");
          }
          int bytesPerInt = num / 8;
          if (bytesPerInt > 2) {
            int i;
            for (i = 0; i < numIntsTotal; i++) {
              ints[i] =
                  ((decompressed[i * bytesPerInt + 0] << 0) & 0x000000FF)
                      | ((decompressed[i * bytesPerInt + 1] << 8) & 0x0000FF00)
                      | ((decompressed[i * bytesPerInt + 2] << 16) & 0x00FF0000)
                      | ((decompressed[i * bytesPerInt + 3] << 24) & 0xFF000000);
            }
            break;
          } else if (bytesPerInt > 1) {
            for (int i = 0; i < numIntsTotal; i++) {
              ints[i] =
                  ((decompressed[i * bytesPerInt + 0] << 0) & 0x000000FF)
                      | ((decompressed[i * bytesPerInt + 1] << 8) & 0x0000FF00);
            }
            break;
          } else {
            for (int i = 0; i < numIntsTotal; i++) {
              ints[i] = (decompressed[i * bytesPerInt + 0] << 0) & 0x000000FF;
            }
            break;
          }
        }
      case 6:
        {
          // first value stored in full 32 bits, the rest with the coefficient
          ints[0] = bitReader.readSigned(32);
          for (int i = 1; i < numIntsTotal; i++) {
            ints[i] = bitReader.readValue(coefficient);
          }
          break;
        }
      default:
        throw new Error("Unsupported encoding");
    }
    // Filter 1 is a running sum. With both filters set to 1, the values 3, 1, 2 become 3, 4, 6
    // after the first pass and 3, 7, 13 after the second.
    switch (header.getFirstFilter()) {
      case 0:
        // no filter
        break;
      case 1:
        integrate(ints);
        break;
      default:
        throw new Error("Unsupported filter0 in encoding");
    }
    switch (header.getSecondFilter()) {
      case 0:
        // no filter
        break;
      case 1:
        integrate(ints);
        break;
      default:
        throw new Error("Unsupported filter1 in encoding");
    }
    return ints;
  }

  private static void integrate(int[] ints) {
    for (int i = 1; i < ints.length; i++) {
      ints[i] += ints[i - 1];
    }
  }

  public ChunkReader(byte[] data, int limit) {
    this.data = data;
    this.limit = limit;
    this.pos = 0;
  }

  @Override
  public final void read(BitReader bitReader, int numBits) throws RouteException {
    // numBits counts bytes here, since it is passed to load as a byte length and added to pos.
    if (pos + numBits > limit) {
      throw new RouteException("StreamError");
    }
    bitReader.load(
        data,
        pos,
        numBits);
    pos += numBits;
  }

  public final void reset() throws RouteException {
    // Sets the position to byte 10, the same size HeaderParser.readHeader reads, no matter how far
    // reading had got.
    pos = 10;
  }
}
