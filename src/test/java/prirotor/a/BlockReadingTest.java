package prirotor.a;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import org.junit.Test;
import prirotor.RouteException;
import standin.programserver.BlockWriter;

/** Bit reader, integer runs (plain and LZO) and block sources, on blocks written here. */
public class BlockReadingTest {

    private static BitReader load(byte[] data) {
        BitReader reader = new BitReader();
        reader.load(data, 0, data.length);
        return reader;
    }

    @Test
    public void bitReaderReadsFieldsCodesAndBytesAcrossWords() {
        byte[] data = new BlockWriter().bits(5, 3).golomb(300, 3).signedGolomb(-77, 2).bits(-2, 5)
                .golomb(0, 8).bits(0xABCDE, 20).rawBytes(new byte[] {1, 2, 3, 4, (byte) 0xF5})
                .bits(0x2DEAD, 19).toBytes();
        // two words of fields, two of bytes, then 19 bits in a last, partial word packed from the top
        assertEquals(19, data.length);
        BitReader in = load(data);
        assertEquals(5, in.readBits(3));
        assertEquals(300, in.readUnsigned(3));
        assertEquals(-77, in.readValue(2));
        assertEquals(-2, in.readSigned(5));
        assertEquals(0, in.readUnsigned(8));
        assertEquals(0xABCDE, in.readBitField(20));
        assertArrayEquals(new byte[] {1, 2, 3, 4, (byte) 0xF5}, in.readBytes(5));
        assertEquals(0x2DEAD, in.readBits(19));
    }

    @Test
    public void decodeIntsUndoesDeltasAndHandlesEveryMode() {
        int[] offsets = {5, 9, 9, 200000};
        int[] coords = {100000, 100003, 99990, -5};
        BitReader in = load(new BlockWriter().run(offsets, 1, 2, true).run(coords, 6, 3, true)
                .run(new int[] {-3, 2, 1}, 2, 3, false).run(new int[] {1, 0, 1}, 3, 1, false)
                .run(new int[0], 0, 0, false).run(new int[] {7, -7}, 0, 0, false).toBytes());
        assertArrayEquals(offsets, ChunkReader.decodeInts(in, 32));
        assertArrayEquals(coords, ChunkReader.decodeInts(in, 32));
        assertArrayEquals(new int[] {-3, 2, 1}, ChunkReader.decodeInts(in, 16));
        assertArrayEquals(new int[] {1, 0, 1}, ChunkReader.decodeInts(in, 8));
        assertNull(ChunkReader.decodeInts(in, 32));
        assertArrayEquals(new int[] {7, -7}, ChunkReader.decodeInts(in, 32));
    }

    @Test
    public void decodeIntsUnpacksLzoRunsOfEachWidth() {
        int[] ints = {1, -1, 70000, Integer.MAX_VALUE, 5, 5, 5, 5, 5, 5, 5, 5};
        BitReader in = load(new BlockWriter().lzoRun(ints, 32).lzoRun(new int[] {65535, 1, 300}, 16)
                .lzoRun(new int[] {255, 0, 7}, 8).bits(0x1234, 16).toBytes());
        assertArrayEquals(ints, ChunkReader.decodeInts(in, 32));
        assertArrayEquals(new int[] {65535, 1, 300}, ChunkReader.decodeInts(in, 16));
        assertArrayEquals(new int[] {255, 0, 7}, ChunkReader.decodeInts(in, 8));
        assertEquals(0x1234, in.readBits(16));
    }

    @Test
    public void chunkReaderRefusesToReadPastItsLimit() throws RouteException {
        byte[] data = new BlockWriter().bits(0xCAFE, 16).bits(0xBEEF, 16).toBytes();
        ChunkReader chunks = new ChunkReader(data, 4);
        BitReader in = new BitReader();
        chunks.read(in, 2);
        assertEquals(0xCAFE, in.readBits(16));
        try {
            chunks.read(in, 3);
            fail("read past the limit");
        } catch (RouteException expected) {
        }
        // the refused read left the position alone
        chunks.read(in, 2);
        assertEquals(0xBEEF, in.readBits(16) & 0xFFFF);
    }

    @Test
    public void encryptedReaderRefusesToReadPastTheEndOfItsStream() throws RouteException {
        EncryptedStreamReader reader =
                new EncryptedStreamReader(new ByteArrayInputStream(new byte[6]), "roads", 3, 128, "secret");
        reader.read(new BitReader(), 6);
        try {
            reader.read(new BitReader(), 1);
            fail("read past the end of the stream");
        } catch (RouteException expected) {
        }
    }
}
