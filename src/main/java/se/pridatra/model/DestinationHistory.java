/*
 * Keeps a shared, most-recent-first history of destinations, where each item is either a Place or
 * a free-text String. add moves a repeated item to the top and trims the list, and removeFirst and
 * removeDestination delete items. read and write move the whole list through the stream protocol
 * as a short count, then a class-name tag and fields for each item. Every method locks the
 * instance, but getItems hands out the live Vector, so a caller iterating it does so outside that
 * lock.
 */
package se.pridatra.model;

import java.io.IOException;
import java.util.Vector;

import se.pridatra.core.request.CountingDataInputStream;
import se.pridatra.core.request.ProtocolWriter;

public final class DestinationHistory {

    /**
     * Shared history reached through the class; the field is not final, so assigning it swaps the
     * history for every caller.
     */
    public static DestinationHistory INSTANCE = new DestinationHistory();

    /**
     * Newest item sits at index 0. read sets this to null when the stream holds the -1 marker, and
     * write turns null back into -1.
     */
    private Vector items = new Vector();

    public synchronized final void add(Object anItem) {
        // Stays -1 when no earlier copy is found, including for items that are neither Place nor
        // String, which are always inserted.
        int oldIndex = -1;
        if (anItem instanceof Place) {
            Place dest = (Place) anItem;
            // look for an already added place
            for (int i = 0, n = this.items.size(); i < n; ++i) {
                final Object oldItem = this.items.elementAt(i);
                // Places count as duplicates when their positions are equal; kind and name are not
                // compared here, unlike in removeDestination.
                if (oldItem instanceof Place && ((Place) oldItem).position.equals(dest.position)) {
                    oldIndex = i;
                    break;
                }
            }
        } else if (anItem instanceof String) {
            String dest = (String) anItem;
            // look for an already added text
            for (int i = 0, n = this.items.size(); i < n; ++i) {
                final Object oldItem = this.items.elementAt(i);
                // Texts match case-insensitively, so "Main St" replaces an earlier "main st" and
                // the newer spelling is kept.
                if (oldItem instanceof String && dest.equalsIgnoreCase((String) oldItem)) {
                    oldIndex = i;
                    break;
                }
            }
        }

        // already added? then move to top
        if (oldIndex != -1) {
            this.items.removeElementAt(oldIndex);
        }

        // add to top
        this.items.insertElementAt(anItem, 0);

        // keep the list below 50 items
        if (this.items.size() >= 50) {
            this.items.removeElementAt(this.items.size() - 1);
        }
    }

    public synchronized final Vector getItems() {
        return this.items;
    }

    /**
     * On an empty list Vector throws ArrayIndexOutOfBoundsException, so callers need at least one
     * item.
     */
    public synchronized final void removeFirst() {
        this.items.removeElementAt(0);
    }

    public synchronized final void removeDestination(Place dest) {

        int removeIndex = -1;

        // A Place must match both kind and position; only the first match is removed, and String
        // items are never touched.
        for (int i = 0; i < this.items.size(); ++i) {
            final Object item = this.items.elementAt(i);

            if (item instanceof Place && ((Place) item).kind == dest.kind
                    && ((Place) item).position.equals(dest.position)) {
                removeIndex = i;
                break;
            }
        }

        if (removeIndex != -1) {
            this.items.removeElementAt(removeIndex);
        }

    }

    public synchronized final void read(CountingDataInputStream dis) {

        short len = dis.readShort();
        if (len == -1) {
            this.items = null;
            return;
        }

        Object item;
        Vector items = new Vector(len);
        for (int i = 0; i < len; ++i) {
            item = null;
            String className = dis.readString();

            // Only these two tags produce an item; any other tag leaves item null and nothing is
            // added.
            if (className.equals("java.lang.String")) {
                item = dis.readString();
            } else if (className.equals("se.pridatra.client.model.Destination")) {
                int kind = dis.readInt();
                byte category = dis.readByte();
                int lat = dis.readInt();
                int lon = dis.readInt();
                GeoPoint position = new GeoPoint(lat, lon);
                String name = dis.readString();
                Address addr = null;
                if (dis.readBoolean()) {
                    addr = new Address(dis);
                }

                // kind is not a constructor argument, so it is set after the Place is built.
                item = new Place(category, name, addr, position);
                ((Place) item).kind = kind;
            }
            if (item != null) {
                items.addElement(item);
            }
        }

        // The new list replaces the old one only after every item has been read.
        this.items = items;

    }

    public synchronized final void write(ProtocolWriter dos) throws IOException {

        if (this.items == null) {
            dos.writeShort(-1);
            return;
        }

        Object item;
        int len = this.items.size();
        dos.writeShort(len);
        for (int i = 0; i < len; ++i) {
            item = this.items.elementAt(i);
            if (item instanceof String) {
                dos.writeString("java.lang.String");
                dos.writeString((String) item);
            } else if (item instanceof Place) {
                Place dest = (Place) item;
                GeoPoint position = dest.position;
                Address addr = dest.contactInfo;
                // This tag must stay identical to the one read checks, or stored Places will not
                // load back.
                dos.writeString("se.pridatra.client.model.Destination");
                dos.writeInt(dest.kind);
                dos.writeByte(dest.category);
                dos.writeInt(position.getLatitudeMicro());
                dos.writeInt(position.getLongitudeMicro());
                dos.writeString(dest.getName());

                // The presence flag tells read whether to build an Address from the stream.
                dos.writeBoolean(addr != null);
                if (addr != null) {
                    addr.writeStrings(dos);
                }
            }
        }
    }
}
