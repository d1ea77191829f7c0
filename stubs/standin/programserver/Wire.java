// What the servlets of the program server stand-in share: reading a request body in the
// program's own string forms (those of se.pridatra.core.request.CountingDataInputStream), the
// program's compressed body form (compr=g: gzip), the data files beside the classes, a solid
// PNG placeholder of the size a request asks for (icons, logos; nothing is drawn or fetched), and
// positions in the program's scale (degrees times 100000); distances come from standin.Http.metres.
package standin.programserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONException;
import org.json.JSONObject;

import se.pridatra.core.request.ProtocolWriter;

final class Wire extends DataInputStream {
    Wire(byte[] body) {
        super(new ByteArrayInputStream(body));
    }

    /** A string with a one byte length, 255 for null. */
    String readString() throws IOException {
        int size = readUnsignedByte();
        return size == 255 ? null : text(size);
    }

    /** A string with a two byte length, -1 for null. */
    String readShortString() throws IOException {
        int size = readShort();
        return size == -1 ? null : text(size);
    }

    private String text(int size) throws IOException {
        byte[] bytes = new byte[size];
        readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** The seven address strings of Address.writeStrings, or null where the flag before says none. */
    String[] readAddress() throws IOException {
        if (!readBoolean()) {
            return null;
        }
        String[] address = new String[7];
        for (int i = 0; i < address.length; i++) {
            address[i] = readString();
        }
        return address;
    }

    /** Writes an address as Address(CountingDataInputStream) reads it, after its presence flag. */
    static void writeAddress(ProtocolWriter out, String[] address) throws IOException {
        out.writeBoolean(address != null);
        for (int i = 0; address != null && i < address.length; i++) {
            out.writeString(address[i]);
        }
    }

    /** The bytes written, gzipped, as AppServices.config.transform reads a compr=g body. */
    static byte[] gzip(ProtocolWriter body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(body.toByteArray());
        }
        return bytes.toByteArray();
    }

    /** A length as CountingDataInputStream.readCompactInt reads it. */
    static void writeCompactInt(ProtocolWriter out, int value) throws IOException {
        if (value == -1 || value != (short) value) {
            out.writeShort(-1);
            out.writeInt(value);
        } else {
            out.writeShort(value);
        }
    }

    /** The JSON data file of that name beside the servlets. */
    static JSONObject data(String name) throws IOException {
        try {
            return new JSONObject(new String(file(name), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(name, e);
        }
    }

    /** The bytes of the file of that name beside the servlets, or null where there is none. */
    static byte[] file(String name) throws IOException {
        try (InputStream in = Wire.class.getResourceAsStream(name)) {
            return in == null ? null : in.readAllBytes();
        }
    }

    /** A shape (se.pridatra.util.Shape) without a parent, holding a solid PNG of the size given. */
    static void writeShape(ProtocolWriter out, String color, int size) throws IOException {
        out.write(0);
        out.write(0);
        out.write(-1);
        writePng(out, color, size);
    }

    /** A solid PNG after its length (writeCompactInt). */
    static void writePng(ProtocolWriter out, String color, int size) throws IOException {
        byte[] png = solidPng(color, size);
        writeCompactInt(out, png.length);
        out.write(png);
    }

    /** A PNG of one solid colour (#RRGGBB), size by size pixels. */
    static byte[] solidPng(String color, int size) throws IOException {
        int side = Math.max(1, Math.min(size, 256));
        BufferedImage image = new BufferedImage(side, side, BufferedImage.TYPE_INT_RGB);
        int[] row = new int[side];
        Arrays.fill(row, Integer.parseInt(color.substring(1), 16));
        for (int y = 0; y < side; y++) {
            image.setRGB(0, y, side, 1, row, 0, side);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    /** Degrees from the program's scale (degrees times 100000). */
    static double micro(String value) {
        return Integer.parseInt(value) / 100000.0;
    }

    static int toMicro(double degrees) {
        return (int) Math.round(degrees * 100000);
    }
}
