/*
 * Holds a venue's contact details and its list of Entry objects, and answers menu queries over
 * those entries. read and write use the Streamable layout: a leading byte, a presence flag before
 * each optional string, an int count followed by each Entry's own layout, and a final visibility
 * flag. The queries scan entries in order, filter on groupName, group and kind, and keep
 * first-seen order when they drop duplicates. They need entries to be non-null, which read or the
 * full constructor ensures.
 */
package se.pridatra.model;

import java.io.IOException;
import java.util.Vector;

import se.pridatra.core.model.io.Streamable;
import se.pridatra.core.request.CountingDataInputStream;
import se.pridatra.core.request.ProtocolWriter;
import se.pridatra.util.Utils;

public final class Venue implements Streamable {

    private String name = null;

    private String description = null;

    /**
     * Null until read or the full constructor sets it; the constructor keeps the caller's Vector
     * itself rather than a copy.
     */
    private Vector entries = null;

    private String address = null;

    private String website = null;

    private String phone = null;

    private String email = null;

    private String fax = null;

    private String notes = null;

    private String hours = null;

    /**
     * Defaults to true and is written as the last field of the layout.
     */
    private boolean visible = true;

    public Venue() {
    }

    public Venue(String name,
            String description,
            Vector entries,
            String address,
            String website,
            String phone,
            String email,
            String fax,
            String notes,
            String hours,
            boolean vis) {

        this.name = name;
        this.description = description;
        this.entries = entries;
        this.address = address;
        this.website = website;
        this.phone = phone;
        this.email = email;
        this.fax = fax;
        this.notes = notes;
        this.hours = hours;
        this.visible = vis;
    }

    @Override
    public final Streamable read(CountingDataInputStream dis) throws IOException {

        dis.readByte();

        if (dis.readBoolean()) {
            this.name = dis.readShortString();
        }
        if (dis.readBoolean()) {
            this.description = dis.readShortString();
        }

        // read appends to existing entries, so reading twice into one Venue accumulates both
        // lists.
        if (this.entries == null) {
            this.entries = new Vector();
        }
        // A count of zero or less reads no entries.
        final int length = dis.readInt();
        if (length > 0) {
            for (int i = 0; i < length; ++i) {
                this.entries.addElement(new Entry().read(dis));
            }
        }

        if (dis.readBoolean()) {
            this.address = dis.readShortString();
        }
        if (dis.readBoolean()) {
            this.website = dis.readShortString();
        }
        if (dis.readBoolean()) {
            // phone, email, fax and hours use the long string form, and the other strings use the
            // short form; write must keep the same choice for each field.
            this.phone = dis.readString();
        }
        if (dis.readBoolean()) {
            this.email = dis.readString();
        }
        if (dis.readBoolean()) {
            this.fax = dis.readString();
        }
        if (dis.readBoolean()) {
            this.notes = dis.readShortString();
        }
        if (dis.readBoolean()) {
            this.hours = dis.readString();
        }

        this.visible = dis.readBoolean();

        return this;
    }

    @Override
    public final void write(ProtocolWriter dos) throws IOException {

        // Leading byte, always 0, which read discards.
        dos.writeByte(0);

        // Null and empty strings both write false, so an empty value reads back as null.
        if (this.name != null && this.name.length() > 0) {
            dos.writeBoolean(true);
            dos.writeShortString(this.name);
        } else {
            dos.writeBoolean(false);
        }

        if (this.description != null && this.description.length() > 0) {
            dos.writeBoolean(true);
            dos.writeShortString(this.description);
        } else {
            dos.writeBoolean(false);
        }

        // A null entries list writes a count of zero.
        int len = this.entries == null ? 0 : this.entries.size();

        dos.writeInt(len);

        if (this.entries != null && this.entries.size() > 0) {
            final int size = this.entries.size();
            for (int i = 0; i < size; ++i) {
                ((Entry) this.entries.elementAt(i)).write(dos);
            }
        }

        if (this.address != null && this.address.length() > 0) {
            dos.writeBoolean(true);
            dos.writeShortString(this.address);
        } else {
            dos.writeBoolean(false);
        }

        if (this.website != null && this.website.length() > 0) {
            dos.writeBoolean(true);
            dos.writeShortString(this.website);
        } else {
            dos.writeBoolean(false);
        }
        if (this.phone != null && this.phone.length() > 0) {
            dos.writeBoolean(true);
            dos.writeString(this.phone);
        } else {
            dos.writeBoolean(false);
        }

        if (this.email != null && this.email.length() > 0) {
            dos.writeBoolean(true);
            dos.writeString(this.email);
        } else {
            dos.writeBoolean(false);
        }

        if (this.fax != null && this.fax.length() > 0) {
            dos.writeBoolean(true);
            dos.writeString(this.fax);
        } else {
            dos.writeBoolean(false);
        }

        if (this.notes != null && this.notes.length() > 0) {
            dos.writeBoolean(true);
            dos.writeShortString(this.notes);
        } else {
            dos.writeBoolean(false);
        }

        if (this.hours != null && this.hours.length() > 0) {
            dos.writeBoolean(true);
            dos.writeString(this.hours);
        } else {
            dos.writeBoolean(false);
        }

        dos.writeBoolean(this.visible);
    }

    public final String getName() {
        return this.name;
    }

    public final Vector getEntries() {
        return this.entries;
    }

    public final String getWebsite() {
        return this.website;
    }

    public final String getPhone() {
        return this.phone;
    }

    public final String getEmail() {
        return this.email;
    }

    public final String getFax() {
        return this.fax;
    }

    public final String getNotes() {
        return this.notes;
    }

    /**
     * Collects the distinct non-null groupName values of kind 0 entries in first-seen order;
     * duplicates are found by String equality through Vector.contains.
     */
    public final Vector getCategories() {
        final int size = this.entries.size();
        final Vector result = new Vector();

        for (int i = 0; i < size; ++i) {
            final Entry entry = (Entry) this.entries.elementAt(i);
            final String categoryName = entry.groupName;
            if (categoryName != null
                    && !result.contains(categoryName)
                    && entry.kind == 0) {
                result.addElement(categoryName);
            }
        }

        return result;
    }

    /**
     * Returns the distinct group objects of entries whose groupName matches categoryName through
     * Utils.equalsSafe, with no filter on kind.
     */
    public final Vector getGroupsFor(String categoryName) {
        final Vector result = new Vector();

        final int size = this.entries.size();
        for (int i = 0; i < size; ++i) {
            final Entry entry = (Entry) this.entries.elementAt(i);

            if (Utils.equalsSafe((Object) categoryName, (Object) entry.groupName)
                    && entry.group != null
                    && !result.contains(entry.group)) {
                result.addElement(entry.group);
            }
        }

        return result;
    }

    /**
     * categoryName is matched against the group's getName() and orderName against the entry's
     * groupName; the first match is returned, or null.
     */
    public final MapItem findGroup(String categoryName, String orderName) {

        final int size = this.entries.size();
        for (int i = 0; i < size; ++i) {
            final Entry entry = (Entry) this.entries.elementAt(i);

            if (entry.group != null
                    && entry.group.getName().equals(categoryName)
                    && Utils.equalsSafe((Object) entry.groupName, (Object) orderName)) {
                return entry.group;
            }
        }

        return null;
    }

    /**
     * Returns every entry whose kind equals entryKind, in list order, without removing duplicates.
     */
    public final Vector getEntriesOfKind(int entryKind) {
        final Vector result = new Vector();

        final int size = this.entries.size();
        for (int i = 0; i < size; ++i) {
            final Entry entry = (Entry) this.entries.elementAt(i);

            if (entry.kind == entryKind) {
                result.addElement(entry);
            }
        }

        return result;
    }

    /**
     * Returns only kind 0 entries whose groupName and group both match.
     */
    public final Vector getEntriesIn(MapItem group, String categoryName) {
        final Vector result = new Vector();

        final int size = this.entries.size();
        for (int i = 0; i < size; ++i) {
            final Entry entry = (Entry) this.entries.elementAt(i);

            if (Utils.equalsSafe((Object) entry.groupName, (Object) categoryName)
                    && Utils.equalsSafe(entry.group, group)
                    && entry.kind == 0) {
                result.addElement(entry);
            }
        }

        return result;
    }

    /**
     * Returns the code of the matching kind 0 entry with the lowest sortOrder, or null when
     * nothing matches.
     */
    public final String getDisplayName(MapItem group, String categoryName) {

        String nameCode = null;
        int size = this.entries.size();

        // looks thru entries for code with lowest sort value.
        int sortOrder = Integer.MAX_VALUE;
        // Set when a later match has a sortOrder other than the lowest seen so far. For sort
        // orders 5 then 3, the second differs from 5, so the result is ambiguous and uses the code
        // of the 3.
        boolean ambiguous = false;
        for (int i = 0; i < size; ++i) {

            Entry entry = (Entry) this.entries.elementAt(i);
            if (Utils.equalsSafe((Object) entry.groupName, (Object) categoryName)
                    && Utils.equalsSafe(entry.group, group)
                    && entry.kind == 0) {

                // any ambiguous names if there's different sort orders?
                if (sortOrder != Integer.MAX_VALUE && sortOrder != entry.sortOrder) {
                    ambiguous = true;
                }

                // looks thru entries for code with lowest sort value.
                if (entry.sortOrder < sortOrder) {
                    // Strict less-than keeps the first code among equal sort orders; with sort
                    // orders 3 and 3 the first entry wins and the name is not ambiguous.
                    nameCode = entry.code;
                    sortOrder = entry.sortOrder;
                }
            }

        }

        // An ambiguous name passes the chosen code to Utils.formatMessage with 137.
        return ambiguous ? Utils.formatMessage(137, nameCode) : nameCode;
    }
}
