/*
 * Parcelable carrier for a destination id and name, so the pair can be passed through Android
 * parcels. The receiving side calls addToCache to record it in RecentDestinations.
 */
package se.pridatra.android.client.util;

import android.os.Parcel;
import android.os.Parcelable;

import se.pridatra.model.RecentDestinations;

public class AddCacheContainer implements Parcelable {

    private int destinationId;
    private String destinationName;

    /**
     * Creates a container for a destination to be added to the cache
     */
    public AddCacheContainer(int destinationId, String destinationName) {
        this.destinationId = destinationId;
        this.destinationName = destinationName;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them (int, then string); changing one
     * order without the other corrupts unparcelling.
     */
    private AddCacheContainer(Parcel in) {
        destinationId = in.readInt();
        destinationName = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(destinationId);
        dest.writeString(destinationName);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static final Parcelable.Creator<AddCacheContainer> CREATOR = new Parcelable.Creator() {
        @Override
        public Object createFromParcel(Parcel source) {
            return new AddCacheContainer(source);
        }

        @Override
        public Object[] newArray(int size) {
            return new AddCacheContainer[size];
        }
    };

    public final boolean addToCache() {
        // A negative id or a null or blank name is rejected with false and leaves
        // RecentDestinations untouched.
        if (destinationId >= 0 && destinationName != null && destinationName.trim().length() > 0) {
            RecentDestinations.INSTANCE.add(destinationId, destinationName);
            return true;
        }
        return false;
    }

}
