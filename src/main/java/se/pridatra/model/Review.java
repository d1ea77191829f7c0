/*
 * Holds one review and reads it in two layouts. The constructor takes a compact layout in which
 * rating and scale are bytes followed by plain strings. read and write use ints and a presence
 * flag before each optional string, with no leading byte. The owning ReviewList is not serialized
 * and is attached by whoever creates the review.
 */
package se.pridatra.model;

import java.io.IOException;

import se.pridatra.core.model.io.Streamable;
import se.pridatra.core.request.CountingDataInputStream;
import se.pridatra.core.request.ProtocolWriter;

public final class Review implements Streamable {

    private int rating;

    /**
     * Top of the rating scale; getThreshold divides it into ten steps.
     */
    private int maxReview;

    private String comment;

    private String author;

    private String title;

    private ReviewList owner;

    public Review() {
    }

    /**
     * Field order here is rating, scale, comment, author, title, which differs from the Streamable
     * order of title, scale, comment, rating, author.
     */
    public Review(CountingDataInputStream dis, ReviewList owner) {
        this.rating = dis.readByte();
        this.maxReview = dis.readByte();
        this.comment = dis.readString();
        this.author = dis.readShortString();
        this.title = dis.readString();
        this.owner = owner;
    }

    @Override
    public final Streamable read(CountingDataInputStream dis) {

        if (dis.readBoolean()) {
            this.title = dis.readString();
        }
        this.maxReview = dis.readInt();

        if (dis.readBoolean()) {
            this.comment = dis.readString();
        }

        this.rating = dis.readInt();

        if (dis.readBoolean()) {
            this.author = dis.readShortString();
        }
        return this;
    }

    @Override
    public final void write(ProtocolWriter dos) throws IOException {

        // Null and empty titles both write false, so read leaves title null.
        if (title != null && title.length() > 0) {
            dos.writeBoolean(true);
            dos.writeString(title);
        } else {
            dos.writeBoolean(false);
        }

        dos.writeInt(maxReview);

        if (comment != null && comment.length() > 0) {
            dos.writeBoolean(true);
            dos.writeString(comment);
        } else {
            dos.writeBoolean(false);
        }

        dos.writeInt(rating);

        if (author != null && author.length() > 0) {
            dos.writeBoolean(true);
            dos.writeShortString(author);
        } else {
            dos.writeBoolean(false);
        }

    }

    /**
     * Return range of review evenly divided to 10 steps.
     */
    public final int getThreshold() {
        // Integer division: a scale of 100 gives 10, and any scale under 10 gives 0.
        return this.maxReview / 10;
    }

    public final int getRating() {
        return this.rating;
    }

    public final String getComment() {
        return this.comment;
    }

    public final String getAuthor() {
        return this.author;
    }

    public final String getTitle() {
        return this.title;
    }

    @Override
    public final String toString() {
        return "rating " + this.rating + " maxreview " + this.maxReview;
    }

    public final ReviewList getOwner() {
        return this.owner;
    }

    public final void setOwner(ReviewList owner) {
        this.owner = owner;
    }
}
