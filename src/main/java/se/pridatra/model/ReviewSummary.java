/*
 * Holds an aggregate rating: a score on a scale of maxReview, plus the number of ratings it
 * combines. Rating and scale are read and written as single bytes and the count as a short, with a
 * leading byte in the Streamable layout only. It derives a display text and a score from these
 * fields.
 */
package se.pridatra.model;

import java.io.IOException;

import se.pridatra.core.model.io.Streamable;
import se.pridatra.palette.api.AppServices;
import se.pridatra.core.request.CountingDataInputStream;
import se.pridatra.core.request.ProtocolWriter;

public final class ReviewSummary implements Streamable {

    /**
     * Granular range for this rating.
     */
    public byte rating;

    /**
     * Maximum review range.
     */
    public byte maxReview;

    /**
     * Amount of ratings.
     */
    public short count;

    private String summary;

    public ReviewSummary() {
    }

    public ReviewSummary(CountingDataInputStream dis) {
        this.rating = dis.readByte();
        this.maxReview = dis.readByte();
        this.count = dis.readShort();
    }

    public ReviewSummary(byte r, byte mr, short c) {
        this.rating = r;
        this.maxReview = mr;
        this.count = c;
    }

    @Override
    public final Streamable read(CountingDataInputStream dis) {

        dis.readByte();

        this.rating = dis.readByte();
        this.maxReview = dis.readByte();
        this.count = dis.readShort();
        return this;
    }

    @Override
    public final void write(ProtocolWriter dos) throws IOException {

        dos.writeByte(0);

        dos.writeByte(this.rating);
        dos.writeByte(this.maxReview);
        dos.writeShort(this.count);
    }

    public final String getSummary() {
        if (this.summary == null) {
            // Built once and cached, so later changes to count do not show; a negative count gives
            // an empty string.
            this.summary = this.count >= 0 ? this.count + " " + AppServices.strings.lookupString(78) : "";
        }
        return this.summary;
    }

    @Override
    public final String toString() {
        return "review " + this.rating + " maxeview " + this.maxReview;
    }

    /**
     * Return amount of review evenly divided to 10 steps.
     */
    public final int getThreshold() {
        return this.maxReview / 10;
    }

    public final float getScore() {
        // Maps the ratio onto maxReview/10 steps. Rating 35 with maxReview 50 gives 0.7 times 5,
        // so 3.5. Any maxReview from 1 to 9 gives 0, and a maxReview of 0 gives NaN.
        return (float) this.rating / (float) this.maxReview * (float) (this.maxReview / 10);
    }

}
