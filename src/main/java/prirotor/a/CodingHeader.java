/*
 * Parses the coding header that precedes each integer block. It starts with a 7-bit field that
 * selects a mode and two filters, followed by order-3 exp-Golomb coefficients whose count depends
 * on those choices.
 */
package prirotor.a;

public final class CodingHeader {
  /**
   * lengthsA gives the number of coefficients per mode: modes 0, 1, 2, 3 and 6 read one, and modes
   * 4, 5 and 7 read none. lengthsB gives one only for filter 2.
   */
  private static final int[] lengthsA = {1, 1, 1, 1, 0, 0, 1, 0};
  private static final int[] lengthsB = {0, 0, 1, 0};

  private final int mode;
  private final int firstFilter;
  private final int secondFilter;
  private final byte[] coefficients;

  public CodingHeader(BitReader reader) {
    // Seven bits: mode in bits 0-2, first filter in bits 3-4, second filter in bits 5-6.
    int modeAndFilterBits = reader.readBitField(7);
    // A field of 9 gives mode 1, first filter 1 and second filter 0.
    mode = modeAndFilterBits & 0x7;
    firstFilter = (modeAndFilterBits & 0x18) >>> 3;
    secondFilter = (modeAndFilterBits & 0x60) >>> 5;
    coefficients = new byte[12];

    for (int i = 0; i < lengthsA[mode]; i++) {
      coefficients[i] = (byte) reader.readUnsigned(3);
    }
    for (int i = 0; i < lengthsB[firstFilter]; i++) {
      coefficients[i + 4] = (byte) reader.readUnsigned(3);
    }
    for (int i = 0; i < lengthsB[secondFilter]; i++) {
      coefficients[i + 8] = (byte) reader.readUnsigned(3);
    }
  }

  public final int getMode() {
    return mode;
  }

  public final byte getCoefficient() {
    return coefficients[0];
  }

  public final int getFirstFilter() {
    return firstFilter;
  }

  public final int getSecondFilter() {
    return secondFilter;
  }
}
