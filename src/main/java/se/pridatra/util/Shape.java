/*
 * Decodes shape records. Each holds a type, flags, a parent index into the shapes read before it,
 * and a length-prefixed data blob wrapped by the codec. The two stream constructors differ only in
 * whether earlier shapes come from an array or a Vector. parseAll fills the array in order, so a
 * shape's parent must have a lower index.
 */
package se.pridatra.util;

import java.io.IOException;
import java.util.Vector;

import se.pridatra.core.request.CountingDataInputStream;
import se.pridatra.palette.api.AppServices;

public final class Shape {
    public byte type;
    public byte flags;

    public Shape parent;

    public ImageData data;

    public Shape(ImageData data) {
        this.data = data;
    }

    public Shape(CountingDataInputStream dis, Shape[] ordered) throws IOException {
        this.type = dis.readByte();
        this.flags = dis.readByte();

        // -1 means no parent; any other value must index a shape already read, otherwise the
        // lookup yields null or throws.
        int parentIdx = dis.readByte();
        if (parentIdx != -1) {
            this.parent = ordered[parentIdx];
        }

        byte[] data = new byte[dis.readCompactInt()];
        dis.readFully(data);
        this.data = AppServices.codec.wrapBytes(data);
    }

    /**
     * Reads a resource blob: a count byte, then that many shapes, each of which may name an
     * earlier one as its parent.
     */
    public static Shape[] parseAll(byte[] raw) throws IOException {
        final CountingDataInputStream in = new CountingDataInputStream(raw, false);
        // The count is one unsigned byte from read(), so a blob holds 0 to 255 shapes.
        final Shape[] shapes = new Shape[in.read()];
        for (int i = 0; i < shapes.length; i++) {
            shapes[i] = new Shape(in, shapes);
        }
        return shapes;
    }

    public Shape(CountingDataInputStream dis, Vector ordered) throws IOException {
        this.type = dis.readByte();
        this.flags = dis.readByte();

        int parentIdx = dis.readByte();
        if (parentIdx != -1) {
            this.parent = (Shape) ordered.elementAt(parentIdx);
        }

        byte[] data = new byte[dis.readCompactInt()];
        dis.readFully(data);
        this.data = AppServices.codec.wrapBytes(data);
    }

}
