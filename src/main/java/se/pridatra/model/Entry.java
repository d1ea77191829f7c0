/*
 * Describes one venue entry and converts it to and from two byte layouts. The constructor that
 * takes venueGroups reads a compact layout in which the group is an index into an already-loaded
 * list. read and write use the Streamable layout: a leading byte, a presence flag before each
 * optional string, and the group object written in full. write skips null and empty strings alike,
 * so an empty string comes back from read as null.
 */
package se.pridatra.model;

import java.io.IOException;
import java.util.Vector;

import se.pridatra.core.model.io.Streamable;
import se.pridatra.core.request.CountingDataInputStream;
import se.pridatra.core.request.ProtocolWriter;

public class Entry implements Streamable {

    public String title = null;
    public String subtitle = null;

    public String label = null;
    public String code = null;

    public int sortOrder = 0;

    public String groupName = null;

    public MapItem group = null;

    public int kind = -1;

    public boolean enabled = false;

    public String note = null;

    public boolean required = false;

    /**
     * Holds MapMarker objects; both readers append to this list rather than replacing it.
     */
    public Vector options = new Vector();

    public Entry() {
    }

    public Entry(CountingDataInputStream dis, Vector venueGroups) {
        this.title = dis.readString();
        this.subtitle = dis.readShortString();
        this.label = dis.readShortString();
        this.code = dis.readString();
        this.sortOrder = dis.readShort();

        // The marker count is a single byte in this layout but an int in the Streamable layout.
        int markerCount = dis.readByte();
        for (int i = 0; i < markerCount; ++i) {
            this.options.addElement(new MapMarker(dis));
        }

        // -1 means no group; any other value must be a valid index into venueGroups, or elementAt
        // throws.
        byte menuIndex = dis.readByte(); // index in the venueGroups vector
        if (menuIndex != -1) {
            this.group = (MapItem) venueGroups.elementAt(menuIndex);
        }

        this.groupName = dis.readString();

        this.kind = dis.readByte();

        this.enabled = dis.readBoolean();

        // required is not part of this layout and keeps its default of false.
        this.note = dis.readShortString();
    }

    @Override
    public final Streamable read(CountingDataInputStream dis) throws IOException {
        // Leading byte, written as 0 by write; its value is not checked.
        dis.readByte();

        if (dis.readBoolean()) {
            this.title = dis.readString();
        }
        if (dis.readBoolean()) {
            this.subtitle = dis.readShortString();
        }
        if (dis.readBoolean()) {
            this.label = dis.readShortString();
        }
        if (dis.readBoolean()) {
            this.code = dis.readString();
        }

        if (dis.readBoolean()) {
            this.groupName = dis.readString();
        }

        if (dis.readBoolean()) {
            // The group is read as a new, full MapItem, so it is a different object from any entry
            // in a venue group list.
            this.group = (MapItem) new MapItem().read(dis);
        }

        // kind travels as one byte, so values outside -128..127 do not come back unchanged after a
        // write and read.
        this.kind = dis.readByte();

        this.enabled = dis.readBoolean();

        if (dis.readBoolean()) {
            this.note = dis.readShortString();
        }
        this.required = dis.readBoolean();
        // Markers are read back with MapMarker.read in the same order that write emitted them.
        final int len = dis.readInt();
        for (int i = 0; i < len; ++i) {
            options.addElement(new MapMarker().read(dis));
        }

        return this;
    }

    @Override
    public final void write(ProtocolWriter dos) throws IOException {
        dos.writeByte(0);

        if (this.title != null && this.title.length() > 0) {
            dos.writeBoolean(true);
            dos.writeString(this.title);
        } else {
            dos.writeBoolean(false);
        }

        if (this.subtitle != null && this.subtitle.length() > 0) {
            dos.writeBoolean(true);
            dos.writeShortString(this.subtitle);
        } else {
            dos.writeBoolean(false);
        }

        if (this.label != null && this.label.length() > 0) {
            dos.writeBoolean(true);
            dos.writeShortString(this.label);
        } else {
            dos.writeBoolean(false);
        }

        if (this.code != null && this.code.length() > 0) {
            dos.writeBoolean(true);
            dos.writeString(this.code);
        } else {
            dos.writeBoolean(false);
        }

        if (this.groupName != null && this.groupName.length() > 0) {
            dos.writeBoolean(true);
            dos.writeString(this.groupName);
        } else {
            dos.writeBoolean(false);
        }

        if (this.group != null) {
            dos.writeBoolean(true);
            this.group.write(dos);
        } else {
            dos.writeBoolean(false);
        }

        dos.writeByte(this.kind);

        dos.writeBoolean(this.enabled);

        if (this.note != null && this.note.length() > 0) {
            dos.writeBoolean(true);
            dos.writeShortString(this.note);
        } else {
            dos.writeBoolean(false);
        }

        dos.writeBoolean(this.required);

        // A null options list is written as zero markers.
        int len = this.options == null ? 0 : this.options.size();

        dos.writeInt(len);

        if (this.options != null && this.options.size() > 0) {
            final int size = this.options.size();
            for (int i = 0; i < size; ++i) {
                final MapMarker mi = (MapMarker) this.options.elementAt(i);
                mi.write(dos);
            }
        }

    }

    public final Vector getOptions() {
        return this.options;
    }

    @Override
    public String toString() {
        // A null title or label shows as the text null.
        return this.title + " - " + this.label;
    }
}
