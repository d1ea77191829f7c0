/*
 * Holds a static list of catalog entries decoded from a versioned binary stream, along with a
 * shared block of resource shapes, descriptor and alias string tables, and each entry's history of
 * recently used strings. load must run before save, filter, find or the descriptor getters,
 * because they read the static tables that load fills. save writes the same data back, always in
 * the newest layout. The remember methods keep a global list of recent titles and the per-entry
 * histories, carrying a string up to an entry's parent.
 */
package se.pridatra.model;

import java.io.IOException;
import java.util.Vector;

import se.pridatra.palette.api.AppServices;
import se.pridatra.palette.api.CacheItem;
import se.pridatra.core.request.CountingDataInputStream;
import se.pridatra.core.request.ProtocolWriter;
import se.pridatra.util.Shape;
import se.pridatra.util.Tokenizer;

public final class Catalog {

    /**
     * Shared table indexed by each entry's descIndex; load fills it only when the stream version
     * exceeds 42.
     */
    private static String[] descriptors;

    /**
     * Shared table indexed by aliasIndex; load fills it only when the version exceeds 50.
     */
    private static String[] aliases;


    /**
     * True when at least one loaded entry has an lhs shape; hasInputs does the same for rhs.
     */
    public static boolean hasHandlers = false;

    public static boolean hasInputs = false;

    /**
     * Every loaded entry in stream order, including those left out of visible.
     */
    private static Catalog[] all = null;

    /**
     * Entries whose flag bit 2 was clear, in stream order.
     */
    public static Catalog[] visible = null;

    public static int stamp = 0;

    /**
     * The second remember method trims once a history reaches this size, so with 11 a history is
     * kept at ten entries.
     */
    public static int historyLimit = 11;

    /**
     * Maximum length of recent.
     */
    public static int recentLimit = 5;

    public static Vector recent = new Vector();

    /**
     * Resource block kept byte for byte so save can write it back unchanged.
     */
    public static byte[] raw = null;
    

    public String key = null;

    public byte kind = 0;

    private byte descIndex = 0;

    private byte aliasIndex = 0;

    public String label = null;

    public boolean hidden = false;

    public boolean sticky = false;

    public boolean readOnly = false;

    public boolean archived = false;

    /**
     * Signed index into the parsed resources, or -1 for none; typeIndex selects rhs and otherIndex
     * selects lhs.
     */
    private int typeIndex = -1;

    private int otherIndex = -1;

    public Shape lhs = null;

    public Shape rhs = null;

    public Vector entries = new Vector();

    /**
     * Set by load to the nearest preceding entry loaded without flag bit 32.
     */
    public Catalog parent = null;

    public static void load(CountingDataInputStream in, int version) throws IOException {

        // Version 1000 marks a layout that has two extra strings per entry and no stored frame
        // keys.
        boolean isClient = (version == 1000);
        stamp = in.readInt();
        int size = in.readInt();
        raw = new byte[size];

        in.readFully(raw);

        Shape[] resources = Shape.parseAll(raw);

        if (version > 42) {
            size = in.read();
            descriptors = new String[size];
            for (int i = 0; i < size; i++) {
                descriptors[i] = in.readShortString();
            }
        }

        if (version > 50) {
            size = in.read();
            aliases = new String[size];
            for (int i = 0; i < size; i++) {
                aliases[i] = in.readShortString();
            }
        }

        size = in.readShort();
        int outs = in.readShort();

        Catalog[] targets = new Catalog[size];
        Catalog[] outputs = new Catalog[outs];
        Catalog cat = null;

        // These locals collect results and are copied to the static fields only after the loop, so
        // a read failure partway leaves the previous static state in place.
        boolean hasHandlers = false;
        boolean hasInputs = false;
        Catalog parent = null;
        int alpha = 0;

        for (int i = 0; i < size; i++) {

            cat = new Catalog();
            targets[i] = cat;
            cat.key = in.readString();
            cat.label = in.readString();
            if (isClient) {
                in.readString();
                in.readString();
            }

            // Flag bits: 1 hidden, 4 sticky, 8 readOnly, 16 archived; bits 2 and 32 are handled
            // below. For example, 37 = 1+4+32 gives an entry that is hidden, sticky and a child.
            int flags = in.read();
            cat.hidden = ((flags & 1) > 0);
            cat.sticky = ((flags & 4) > 0);
            cat.readOnly = ((flags & 8) > 0);
            cat.archived = ((flags & 16) > 0);
            // readByte is signed, so a stored 0xFF arrives as -1, which means no shape.
            cat.typeIndex = in.readByte();
            cat.otherIndex = in.readByte();
            cat.rhs = cat.typeIndex == -1 ? null : resources[cat.typeIndex];
            cat.lhs = cat.otherIndex == -1 ? null : resources[cat.otherIndex];
            hasHandlers |= cat.lhs != null;
            hasInputs |= cat.rhs != null;

            if (version > 42) {
                cat.descIndex = in.readByte();
            }

            if (version > 50) {
                cat.aliasIndex = in.readByte();
            }

            int n = in.read();

            if (n > 0) {
                Vector v = new Vector(n);
                for (int j = 0; j < n; j++) {
                    CacheItem item;
                    // Older versions and the client layout carry no frame key, so each history
                    // item takes the next frame.
                    if (version < 45 || isClient) {
                        item = AppServices.frames.nextFrame();
                    } else {
                        // A key of -1 is what save writes for items that are not RecentEntry
                        // objects.
                        long key = in.readLong();
                        item = key == -1 ? AppServices.frames.nextFrame() : AppServices.frames
                            .frameAt(key);
                    }
                    v.addElement(new RecentEntry(item, in.readString()));
                }
                if (cat.entries.size() == 0) {
                    cat.entries = v;
                }

            }

            // bit 2 keeps the entry out of the visible list
            if ((flags & 2) == 0) {
                outputs[alpha++] = cat;
            }

            // bit 32 attaches the entry to the preceding top-level entry
            if ((flags & 32) > 0) {
                cat.parent = parent;
            } else {
                // Only an entry without bit 32 becomes the current parent, so a child always
                // points at a top-level entry and the chain is one level deep.
                parent = cat;
            }

        }

        Catalog.all = targets;
        Catalog.visible = outputs;
        Catalog.hasHandlers = hasHandlers;
        Catalog.hasInputs = hasInputs;

    }

    /**
     * Always writes the newest layout, including the descriptor and alias tables and the per-entry
     * indices, so load must first have set all, raw, descriptors, aliases and visible.
     */
    public static void save(ProtocolWriter out) throws IOException {

        Catalog[] list = all;
        out.writeInt(stamp);
        out.writeInt(raw.length);
        out.write(raw);

        out.writeByte(descriptors.length);
        for (int i = 0; i < descriptors.length; i++) {
            out.writeShortString(descriptors[i]);
        }

        out.writeByte(aliases.length);
        for (int i = 0; i < aliases.length; i++) {
            out.writeShortString(aliases[i]);
        }

        out.writeShort(list.length);
        out.writeShort(visible.length);

        for (int i = 0; i < list.length; i++) {

            Catalog cat = list[i];
            out.writeString(cat.key);
            out.writeString(cat.label);

            // Rebuilds the flag byte from the fields; bit 2 is worked out again by looking up the
            // key in visible rather than read from a stored value.
            int in = cat.hidden ? 1 : 0;
            Catalog v = null;

            // found ends false when the key appears in visible, so bit 2 is set only for entries
            // missing from it.
            boolean found = true;
            for (int j = 0; j < visible.length; j++) {
                v = visible[j];
                if (v.key.equals(cat.key)) {
                    found = false;
                    break;
                }
            }

            in += found ? 2 : 0;

            in += cat.sticky ? 4 : 0;
            in += cat.readOnly ? 8 : 0;
            in += cat.archived ? 16 : 0;
            in += cat.parent != null ? 32 : 0;

            out.writeByte((byte) in);
            out.writeByte(cat.typeIndex);
            out.writeByte(cat.otherIndex);

            out.writeByte(cat.descIndex);
            out.writeByte(cat.aliasIndex);

            int size = cat.entries.size();
            out.writeByte(size);

            for (int j = 0; j < size; j++) {

                Object obj = cat.entries.elementAt(j);
                if (obj instanceof RecentEntry) {
                    // The item's millis is written as the key that load later passes to frameAt.
                    out.writeLong(((RecentEntry) obj).getItem().getMillis());
                } else {
                    out.writeLong(-1);
                }

                out.writeString(cat.entries.elementAt(j).toString());

            }

        }

    }

    /**
     * With right set, this selects entries that have an rhs shape; otherwise it selects those with
     * an lhs. Before load it returns null rather than an empty vector.
     */
    public static Vector filter(boolean right) {
        Vector v = null;
        if (all != null) {
            v = new Vector();
            for (int i = 0; i < all.length; i++) {
                Catalog cat = all[i];
                if ((right && cat.rhs != null) || (cat.lhs != null && !right)) {
                    v.addElement(cat);
                }
            }
        }

        return v;
    }

    /**
     * Linear scan that returns the first entry whose key matches exactly.
     */
    public static Catalog find(String key) {
        if (all == null || key == null) {
            return null;
        }
        for (int i = 0; i < all.length; i++) {
            Catalog cat = all[i];
            if (key.equals(cat.key)) {
                return cat;
            }
        }
        return null;
    }

    @Override
    public final String toString() {
        return label;
    }

    public static Catalog[] all() {
        return all;
    }

    public final String getDescriptor() {
        // An index of -1 falls back to the first descriptor.
        return descriptors[descIndex == -1 ? 0 : descIndex];
    }

    public final String getType() {

        String v = getDescriptor();

        // The descriptor is read as ';'-separated triples: the first character of a triple's first
        // token is tested, and its second token is returned when that character is 'T'; if no
        // triple matches, the method returns null.
        Tokenizer t = new Tokenizer(v, ';');
        while (t.hasMoreTokens()) {
            char c = t.nextToken().charAt(0);
            String a = t.nextToken();
            t.nextToken();
            if (c == 'T') {
                return a;
            }
        }
        return null;

    }

    /**
     * Case-insensitive move-to-front list: matching titles are removed, the title goes in at index
     * 0 and the tail is cut to recentLimit. With five titles held and a new one added, size
     * reaches 6 and the last title is dropped. An empty title is ignored.
     */
    public static void remember(String title) {
        if (!"".equals(title)) {
            int size = recent.size();
            String t = null;
            for (int i = 0; i < size; i++) {
                t = (String) recent.elementAt(i);
                if ((t.length() == title.length()) && (t.toLowerCase().equals(title.toLowerCase()))) {
                    recent.removeElementAt(i);
                    size--;
                }
            }
            recent.insertElementAt(title, 0);
            size++;
            while (size > recentLimit) {
                recent.removeElementAt(--size);
            }
        }
    }

    /**
     * Adds the string to the history of the entry with this key, then repeats for that entry's
     * parent. It returns on an empty argument or an unknown key.
     */
    public static void remember(String key, String string) {

        Catalog target = null;

        while (true) {

            if ("".equals(key) || "".equals(string)) {
                return;
            }

            target = find(key);
            if (target == null) {
                return;
            }

            int size = target.entries.size();
            String entry = null;
            // Only the first case-insensitive match is removed before the string is put back at
            // the front.
            for (int j = 0; j < size; j++) {
                entry = target.entries.elementAt(j).toString();
                if ((entry.length() == string.length())
                        && (entry.toLowerCase().equals(string.toLowerCase()))) {
                    target.entries.removeElementAt(j);
                    size--;
                    break;
                }
            }

            target.entries.insertElementAt(new RecentEntry(AppServices.frames.nextFrame(), string),
                0);
            size++;
            // Removes at most one element per call: with historyLimit 11, ten entries plus the new
            // one make 11, so the oldest is dropped and ten remain.
            if (size >= historyLimit) {
                target.entries.removeElementAt(--size);
            }

            if (target.parent == null) {
                return;
            }

            // The loop goes on with the parent's key, which find resolves again.
            key = target.parent.key;
        }
    }

}
