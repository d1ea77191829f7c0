/*
 * Holds a set of reviews plus up to three images and a total count. Images arrive as
 * length-prefixed bytes, are read in chunks by readBytes and are wrapped into Shape objects
 * through AppServices.codec; write re-encodes each Shape with the same codec. Every Review read
 * here gets this list as its owner. The server constructor reads total first and the images in
 * photo, thumbnail, logo order, while read and write put total last and use photo, logo, thumbnail
 * order.
 */
package se.pridatra.model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import se.pridatra.core.model.io.Streamable;
import se.pridatra.palette.api.AppServices;
import se.pridatra.core.request.CountingDataInputStream;
import se.pridatra.core.request.ProtocolWriter;
import se.pridatra.util.Shape;

public final class ReviewList implements Streamable {

    /**
     * Stays -1 until a value is read.
     */
    private int total = -1;

    /**
     * Stays null if read finds no reviews; write treats null as zero reviews.
     */
    private Review[] reviews = null;

    private Shape logo;

    private Shape thumbnail;

    private Shape photo;

    public ReviewList() {
    }

    public ReviewList(CountingDataInputStream dis) throws IOException {

        this.total = dis.readInt();

        // A length of zero or less means the image is absent and no bytes follow it.
        int imageLenght = dis.readInt();
        AppServices.logger.log("[ReviewList. ReviewList()] imageLenght " + imageLenght);
        if (imageLenght > 0) {
            final byte[] bytes = readBytes(dis, imageLenght);
            this.photo = new Shape(AppServices.codec.wrapBytes(bytes));
        }

        imageLenght = dis.readInt();
        AppServices.logger.log("[ReviewList. ReviewList()] imageLenght " + imageLenght);
        if (imageLenght > 0) {
            final byte[] bytes = readBytes(dis, imageLenght);
            this.thumbnail = new Shape(AppServices.codec.wrapBytes(bytes));
        }

        imageLenght = dis.readInt();
        AppServices.logger.log("[ReviewList. ReviewList()] imageLenght " + imageLenght);
        if (imageLenght > 0) {
            final byte[] bytes = readBytes(dis, imageLenght);
            this.logo = new Shape(AppServices.codec.wrapBytes(bytes));
        }

        int reviewsNumber = dis.readInt();
        final Vector list = new Vector();
        for (int i = 0; i < reviewsNumber; ++i) {
            list.addElement(new Review(dis, this));
        }
        this.reviews = new Review[list.size()];
        list.copyInto(this.reviews);
    }

    /**
     * Copies exactly length bytes in chunks of at most 8192. For a length of 20000 the chunks are
     * 8192, 8192 and a final 3616-byte array sized to the remainder. readFully fills each chunk
     * completely before it is counted.
     */
    private static byte[] readBytes(CountingDataInputStream dis, int length) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
        byte[] chunk = new byte[Math.min(length, 8192)];
        int remaining = length;
        while (remaining > 0) {
            if (remaining < chunk.length) {
                chunk = new byte[remaining];
            }
            dis.readFully(chunk);
            out.write(chunk, 0, chunk.length);
            remaining -= chunk.length;
        }
        return out.toByteArray();
    }

    @Override
    public final Streamable read(CountingDataInputStream dis) throws IOException {

        // Leading byte, written as 0 by write; its value is ignored.
        dis.readByte();

        int imgLength = 0;
        byte[] imgData = null;

        imgLength = dis.readInt();

        if (imgLength > 0) {
            imgData = readBytes(dis, imgLength);
            this.photo = new Shape(AppServices.codec.wrapBytes(imgData));
        }

        imgLength = dis.readInt();

        if (imgLength > 0) {
            imgData = readBytes(dis, imgLength);
            this.logo = new Shape(AppServices.codec.wrapBytes(imgData));
        }

        imgLength = dis.readInt();

        if (imgLength > 0) {
            imgData = readBytes(dis, imgLength);
            this.thumbnail = new Shape(AppServices.codec.wrapBytes(imgData));
        }

        // With zero reviews the array is left as it was, which for a new list is null.
        final int objectSize = dis.readInt();

        if (objectSize > 0) {
            final Vector list = new Vector();
            for (int i = 0; i < objectSize; ++i) {
                final Review review = (Review) new Review().read(dis);
                review.setOwner(this);
                list.addElement(review);
            }
            this.reviews = new Review[list.size()];
            list.copyInto(this.reviews);
        }
        // total is read last here but first in the server constructor.
        this.total = dis.readInt();

        return this;
    }

    @Override
    public final void write(ProtocolWriter dos) throws IOException {

        dos.writeByte(0);

        int imgLength = 0;
        byte[] imgData;

        if (this.photo != null) {
            // Image bytes come from encoding the Shape's data, so the written bytes need not equal
            // those originally read.
            imgData = AppServices.codec.encodeImage(this.photo.data);
            imgLength = imgData.length;
            dos.writeInt(imgLength);
            dos.write(imgData, 0, imgData.length);
        } else {
            dos.writeInt(0);
        }

        if (this.logo != null) {
            imgData = AppServices.codec.encodeImage(this.logo.data);
            imgLength = imgData.length;
            dos.writeInt(imgLength);
            dos.write(imgData, 0, imgData.length);
        } else {
            dos.writeInt(0);
        }

        if (this.thumbnail != null) {
            imgData = AppServices.codec.encodeImage(this.thumbnail.data);
            imgLength = imgData.length;
            dos.writeInt(imgLength);
            dos.write(imgData, 0, imgData.length);
        } else {
            dos.writeInt(0);
        }

        // A null array writes zero reviews, which matches read leaving it null for zero.
        final int objectSize = this.reviews == null ? 0 : this.reviews.length;

        dos.writeInt(objectSize);
        for (int i = 0; i < objectSize; ++i) {
            reviews[i].write(dos);
        }

        dos.writeInt(this.total);
    }

    public final Review[] getReviews() {
        return this.reviews;
    }

    public final Shape getLogo() {
        return this.logo;
    }

    public final Shape getThumbnail() {
        return this.thumbnail;
    }

    public final Shape getPhoto() {
        return this.photo;
    }
}
