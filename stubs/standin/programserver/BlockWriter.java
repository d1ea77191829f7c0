// Writes blocks in prirotor's layout: the program server stand-in builds the offline map's
// datasets with it (MapDataset), and prirotor's reading tests write their blocks with it.
package standin.programserver;

import java.io.ByteArrayOutputStream;
import org.anarres.lzo.LzoAlgorithm;
import org.anarres.lzo.LzoCompressor;
import org.anarres.lzo.LzoLibrary;
import org.anarres.lzo.lzo_uintp;

/**
 * Writes blocks in the layout prirotor's block readers take: bits most significant first in
 * 32-bit words stored little-endian, the last word big-endian and cut to the bytes used; integer
 * runs as a count, a coding header and the values (see prirotor.a.ChunkReader).
 */
public final class BlockWriter {
    private final StringBuilder bits = new StringBuilder();

    public BlockWriter bits(long value, int n) {
        for (int i = n - 1; i >= 0; i--) {
            bits.append(((value >>> i) & 1) != 0 ? '1' : '0');
        }
        return this;
    }

    /** Unsigned exp-Golomb code of order k. */
    public BlockWriter golomb(long value, int k) {
        long v = value + (1L << k);
        int width = 64 - Long.numberOfLeadingZeros(v);
        for (int i = 0; i < width - 1 - k; i++) {
            bits.append('0');
        }
        return bits(v, width);
    }

    public BlockWriter signedGolomb(long value, int k) {
        return golomb((value << 1) ^ (value >> 63), k);
    }

    /** Bytes as the reader's readBytes takes them: from the next word start, little-endian. */
    public BlockWriter rawBytes(byte[] data) {
        while (bits.length() % 32 != 0) {
            bits.append('0');
        }
        for (int i = 0; i < data.length; i += 4) {
            long word = 0;
            for (int j = 3; j >= 0; j--) {
                word = (word << 8) | (i + j < data.length ? data[i + j] & 0xFF : 0);
            }
            bits(word, 32);
        }
        return this;
    }

    /**
     * A run of values. Modes: 0 signed exp-Golomb, 1 unsigned exp-Golomb, 2 signed and 3
     * unsigned fields of coef bits, 6 the first value in 32 bits and the rest as in mode 0. With
     * delta set the values are stored as differences (filter 1).
     */
    public BlockWriter run(int[] values, int mode, int coef, boolean delta) {
        golomb(values.length, 8);
        if (values.length == 0) {
            return this;
        }
        bits(mode | (delta ? 1 << 3 : 0), 7);
        golomb(coef, 3);
        for (int i = 0; i < values.length; i++) {
            long v = delta && i > 0 ? (long) values[i] - values[i - 1] : values[i];
            if (mode == 0 || (mode == 6 && i > 0)) {
                signedGolomb(v, coef);
            } else if (mode == 1) {
                golomb(v, coef);
            } else if (mode == 6 || mode == 2 || mode == 3) {
                bits(v, mode == 6 ? 32 : coef);
            }
        }
        return this;
    }

    /** A mode 5 run: the values as little-endian width/8-byte numbers, LZO1X compressed. */
    public BlockWriter lzoRun(int[] values, int width) {
        int size = width / 8;
        byte[] plain = new byte[values.length * size];
        for (int i = 0; i < values.length; i++) {
            for (int b = 0; b < size; b++) {
                plain[i * size + b] = (byte) (values[i] >>> (8 * b));
            }
        }
        LzoCompressor compressor = LzoLibrary.getInstance().newCompressor(LzoAlgorithm.LZO1X, null);
        byte[] packed = new byte[plain.length + compressor.getCompressionOverhead(plain.length)];
        lzo_uintp packedLength = new lzo_uintp(packed.length);
        compressor.compress(plain, 0, plain.length, packed, 0, packedLength);
        byte[] chunk = new byte[packedLength.value];
        System.arraycopy(packed, 0, chunk, 0, chunk.length);
        golomb(values.length, 8);
        bits(5, 7);
        golomb(chunk.length, 3);
        return rawBytes(chunk);
    }

    /** A record block as ValueStore.read takes it: a leading value, then one run per slot. */
    public static byte[] record(int[]... slots) {
        BlockWriter w = new BlockWriter().signedGolomb(0, 1);
        for (int[] slot : slots) {
            w.run(slot, 0, 4, false);
        }
        return w.toBytes();
    }

    public byte[] toBytes() {
        int length = (bits.length() + 7) / 8;
        while (bits.length() % 32 != 0) {
            bits.append('0');
        }
        int words = (length + 3) / 4;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int w = 0; w < words; w++) {
            long word = Long.parseLong(bits.substring(w * 32, w * 32 + 32), 2);
            for (int b = 0; b < 4; b++) {
                int shift = w < words - 1 ? 8 * b : 24 - 8 * b;
                if (w * 4 + b < length) {
                    out.write((int) (word >>> shift));
                }
            }
        }
        return out.toByteArray();
    }
}
