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
}
