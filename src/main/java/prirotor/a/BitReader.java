package prirotor.a;

public final class BitReader {
  private int wordPos = 0;
  private int bitPos = 0;
  private int[] words;

  public final void load(byte[] data, int offset, int length) {
    wordPos = 0;
    bitPos = 32;
    // One extra word beyond the data stays zero so peek can always read wordPos + 1.
    words = new int[(length + 3) / 4 + 1];
    // full words are little-endian
    for (int i = 0; i < words.length - 2; i++) {
      words[i] =
          ((data[offset + i * 4 + 0] << 0) & 0x000000FF)
              | ((data[offset + i * 4 + 1] << 8) & 0x0000FF00)
              | ((data[offset + i * 4 + 2] << 16) & 0x00FF0000)
              | ((data[offset + i * 4 + 3] << 24) & 0xFF000000);
    }
    // the trailing bytes are packed from the top of the word down
    int i = offset + (words.length - 2) * 4;
    int res = (data[i++] << 24) & 0xFF000000;
    if (i < offset + length) {
      res |= (data[i++] << 16) & 0x00FF0000;
      if (i < offset + length) {
        res |= (data[i++] << 8) & 0x0000FF00;
        if (i < offset + length) {
          res |= (data[i] << 0) & 0x000000FF;
        }
      }
    }
    words[words.length - 2] = res;
    words[words.length - 1] = 0;
  }

  public final int peek() {
    int result;
    int k = 32 - bitPos;
    if (k != 0) {
      // Joins the low bitPos bits left in the current word with the top of the next word.
      result = (words[wordPos + 1] >>> bitPos) | (words[wordPos] << k);
    } else {
      result = words[wordPos];
    }
    return result;
  }

  public final byte[] readBytes(int numBytes) {
    byte[] bytes = new byte[numBytes];

    // Reads bytes only from a word boundary, dropping any partly used word first.
    if (bitPos != 0 && bitPos != 32) {
      skipBits(bitPos);
    }
    for (int i = 0; i < numBytes; i++) {
      switch (i % 4) {
        case 0:
          bytes[i] = (byte) ((words[wordPos + i / 4]) & 0x000000FF);
          break;
        case 1:
          bytes[i] = (byte) ((words[wordPos + i / 4] >>> 8) & 0x000000FF);
          break;
        case 2:
          bytes[i] = (byte) ((words[wordPos + i / 4] >>> 16) & 0x000000FF);
          break;
        case 3:
          bytes[i] = (byte) ((words[wordPos + i / 4] >> 24));
          break;
      }
    }
    // Advances by whole words, so a read of 5 bytes consumes 8.
    wordPos += (numBytes + 3) / 4;
    return bytes;
  }

  public final void skipBits(int count) {
    // bitPos counts unread bits in the current word; crossing into the next word starts with 32
    // minus the remainder.
    if (count >= bitPos) {
      count -= bitPos;
      wordPos++;
      bitPos = 32 - count;
    } else {
      bitPos -= count;
    }
  }

  /**
   * Reads numBits (0 to 32) bits as an unsigned value, most significant bit first.
   */
  public final int readBits(int numBits) {
    if (numBits == 0) {
      return 0;
    }
    int result = peek() >>> (32 - numBits);
    skipBits(numBits);
    return result;
  }

  /** Reads a fixed-width field of numBits bits, unsigned. */
  public final int readBitField(int numBits) {
    return readBits(numBits);
  }

  /** Reads numBits bits as a two's complement value, so 3 bits of 111 give -1. */
  public final int readSigned(int numBits) {
    if (numBits == 0) {
      return 0;
    }
    return readBits(numBits) << (32 - numBits) >> (32 - numBits);
  }

  /**
   * Reads an unsigned exp-Golomb code of order k: n zero bits, then n + 1 + k bits whose value
   * less 2^k is the result. With k = 3, the bits 1000 give 0 and 01 0000 give 8.
   */
  public final int readUnsigned(int k) {
    return (int) readGolomb(k);
  }

  /**
   * Reads a signed exp-Golomb code of order k: the unsigned code maps 0, 1, 2, 3, 4 to 0, -1, 1,
   * -2, 2.
   */
  public final int readValue(int k) {
    long code = readGolomb(k);
    return (int) ((code >>> 1) ^ -(code & 1));
  }

  private long readGolomb(int k) {
    int zeros = 0;
    int next;
    while ((next = peek()) == 0) {
      zeros += 32;
      skipBits(32);
    }
    zeros += Integer.numberOfLeadingZeros(next);
    skipBits(Integer.numberOfLeadingZeros(next));
    int width = zeros + 1 + k;
    long value = 0;
    while (width > 32) {
      value = (value << 32) | (readBits(32) & 0xFFFFFFFFL);
      width -= 32;
    }
    value = (value << width) | (readBits(width) & 0xFFFFFFFFL);
    return value - (1L << k);
  }
}
