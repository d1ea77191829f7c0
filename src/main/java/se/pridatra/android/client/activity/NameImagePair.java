/*
 * Pairs a display name with a recyclable bitmap. Both fields are private with no setters, so the
 * pair cannot be changed after construction.
 */
package se.pridatra.android.client.activity;

import se.pridatra.android.client.util.RecyclableBitmap;

final class NameImagePair {

    public NameImagePair(String name, RecyclableBitmap image) {
        this.name = name;
        this.image = image;
    }

    public final String getName() {
        return name;
    }

    public final RecyclableBitmap getImage() {
        return image;
    }

    private String name;
    private RecyclableBitmap image;
}
