package se.pridatra.model;

import java.io.IOException;
import java.util.Vector;

import se.pridatra.core.request.CountingDataInputStream;
import se.pridatra.core.request.ProtocolWriter;
import se.pridatra.gps.UserSettings;
import se.pridatra.palette.api.AppServices;
import se.pridatra.palette.api.CacheItem;

/**
 * Keeps track of recently used entries in nine buckets, each holding fewer
 * than 100 entries, most recent first.
 */
public final class RecentDestinations {

    /** Shared instance. */
    public static RecentDestinations INSTANCE = new RecentDestinations();

    /** The actual list of recent items for each bucket. */
    private Vector[] buckets = new Vector[9];

    ///////////////////////////////////////////////////////////////////////////////////////////////

    public final Vector getBucket(int key) {
        // key must be 0 to 8; the bucket may be null if nothing was added or loaded.
        return buckets[key];
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * The actual Objects held are either Strings or Destinations. Adding an
     * entry of a certain type resets the most recent-entry for that type. This
     * method schedules a save of the settings.
     */
    public final void add(int type, Object obj) {
        if (obj instanceof RecentEntry)
            insert(type, (RecentEntry)obj, true);
        else
            insert(type, new RecentEntry(AppServices.frames.nextFrame(), obj), true);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Adds the given object as a pinned entry to bucket 6. Unlike add, this
     * method does not schedule a save of the settings.
     */
    public final void addFromSource(int type, Object obj, CacheItem item, boolean isPinned) {
        // type and isPinned are ignored: the entry always goes to bucket 6, always pinned.
        insert(6, new RecentEntry((item == null ? AppServices.frames.nextFrame() : item), obj, true), false);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Ensures there is at most one entry in the bucket of the given
     * <code>type</code> equal to the given entry (as implemented by the equals
     * method), and puts the entry first. If <code>save</code> is set, a save
     * of the settings is scheduled.
     */
    private void insert(int type, RecentEntry entry, boolean save) {
        // Buckets are created on first use.
        Vector timespots = buckets[type];
        if (timespots == null) {
            timespots = new Vector();
            buckets[type] = timespots;
        }
        for (int i = 0, n = timespots.size(); i < n; i++) {
            RecentEntry old = (RecentEntry)timespots.elementAt(i);
            // Only the first equal entry is removed, so a bucket keeps at most one copy as long as
            // every insert passes through here.
            if (old.equals(entry)) {
                timespots.removeElementAt(i);
                break;
            }
        }
        timespots.insertElementAt(entry, 0);
        // Trimming at size 100 keeps each bucket at 99 entries or fewer.
        if (timespots.size() >= 100)
            timespots.removeElementAt(timespots.size() -1);
        if (save)
            UserSettings.getInstance().scheduleSave();
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Returns the cacheItem of bucket 6 that has the lowest sort key.
     */
    public final CacheItem getLatest(int dummy) {
        CacheItem retVal = null;
        Vector addresses = buckets[6];
        // Throws if bucket 6 has never been created.
        for (int j = 0; j < addresses.size(); j++) {
            CacheItem item = ((RecentEntry)addresses.elementAt(j)).getItem();
            if (retVal == null || item.getMillis() < retVal.getMillis())
                retVal = item;
        }
        return retVal;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Reads the buckets from the stream. A bucket stored with size -1 becomes
     * null; otherwise the stored order is kept.
     */
    public final void readFrom(CountingDataInputStream dis) throws IOException {
        // The stored bucket count is trusted; a value above 9 overflows the array.
        short outerSize = dis.readShort();
        for (int i = 0; i < outerSize; i++) {
            short innerSize = dis.readShort();
            if (innerSize == -1)
                buckets[i] = null;
            else {
                Vector timespots = new Vector(innerSize);
                for (int j = 0; j < innerSize; j++) {
                    long time = dis.readLong();
                    // Each entry's cache item is looked up by the stored long, which writeTo fills
                    // from sortKey.
                    CacheItem item = AppServices.frames.frameAt(time);
                    boolean isPinned = dis.readBoolean();
                    String classId = dis.readString();
                    Object obj = null;
                    // The class names are fixed tags in the stored format, not live class lookups;
                    // renaming classes must not change these strings.
                    if (classId.equals("java.lang.String"))
                        obj = dis.readString();
                    else if (classId.equals("se.pridatra.client.model.Destination")) {
                        int latitude = dis.readInt();
                        int longitude = dis.readInt();
                        GeoPoint pos = new GeoPoint(latitude, longitude);
                        String name = dis.readString();
                        Address info = (dis.readBoolean() ? new Address(dis) : null);
                        obj = new Place((byte)5, name, info, pos);
                    }
                    // Entries with an unknown tag are skipped, after their tag only, so any
                    // following body bytes would be misread.
                    if (obj != null)
                        timespots.addElement(new RecentEntry(item, obj, isPinned));
                }
                buckets[i] = timespots;
            }
        }
    }

    public final void writeTo(ProtocolWriter pw) throws IOException {
        pw.writeShort(9);
        for (int i = 0; i < 9; i++) {
            Vector timespots = buckets[i];
            if (timespots == null)
                pw.writeShort(-1);
            else {
                int innerSize = timespots.size();
                pw.writeShort(innerSize);
                for (int j = 0; j < innerSize; j++) {
                    RecentEntry timespot = (RecentEntry)timespots.elementAt(j);
                    // Saved as sortKey; readFrom passes it back to itemAt to find the item.
                    pw.writeLong(timespot.getItem().getMillis());
                    pw.writeBoolean(timespot.isPinned());
                    Object value = timespot.getValue();
                    // A value that is neither String nor Place still writes its key and pin flag
                    // with no tag, so readFrom would read those bytes out of step.
                    if (value instanceof String) {
                        pw.writeString("java.lang.String");
                        pw.writeString((String)value);
                    }
                    else if (value instanceof Place) {
                        pw.writeString("se.pridatra.client.model.Destination");
                        Place route = (Place)value;
                        GeoPoint origin = route.position;
                        Address destination = route.contactInfo;
                        pw.writeInt(origin.getLatitudeMicro());
                        pw.writeInt(origin.getLongitudeMicro());
                        pw.writeString(route.getName());
                        pw.writeBoolean(destination != null);
                        if (destination != null)
                            destination.writeStrings(pw);
                    }
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    /** Removes pinned entries from bucket 6. */
    public final void removePinned() {
        if (buckets != null && buckets[6] != null) {
            // Walks backwards so removals do not shift unvisited indices.
            for(int i = buckets[6].size() - 1; i >= 0; i--) {
                if (((RecentEntry)buckets[6].elementAt(i)).isPinned())
                    buckets[6].removeElementAt(i);
            }
        }
    }
}
