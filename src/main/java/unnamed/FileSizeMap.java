/*
 * Ordered set of file names with their sizes and a running byte total, used as a PartitionTable. A
 * Vector keeps insertion order for index access and a Hashtable maps names to sizes. add ignores
 * names already present, so the total counts each name once.
 */
package unnamed;

import com.app.download.PartitionTable;
import java.util.Hashtable;
import java.util.Vector;

public final class FileSizeMap implements PartitionTable {
    private final Vector names = new Vector();
    private final Hashtable sizes = new Hashtable();
    private long totalSize = 0L;

    @Override
    public final int getCount() {
        return this.names.size();
    }

    @Override
    public final long getSizeOf(String name) {
        Long size = (Long) this.sizes.get(name);
        // A name that is not present reports size 0 instead of failing.
        return size == null ? 0 : size.longValue();
    }

    /**
     * Keeps this map's order and sizes for the names missing from other. For example, {a,b,c}
     * minus {b} gives {a,c}.
     */
    public final FileSizeMap difference(FileSizeMap other) {
        FileSizeMap missing = new FileSizeMap();
        for (int i = 0; i < this.names.size(); i++) {
            String name = this.names.elementAt(i).toString();
            if (!other.names.contains(name)) {
                missing.add(name, getSizeOf(name));
            }
        }
        return missing;
    }

    @Override
    public final String getNameAt(int index) {
        return this.names.elementAt(index).toString();
    }

    public final void add(String name, long size) {
        if (!this.names.contains(name)) {
            this.names.addElement(name);
            this.sizes.put(name, new Long(size));
            this.totalSize += size;
        }
    }

    public final long totalBytes() {
        return this.totalSize;
    }

    public final void addAll(FileSizeMap other) {
        for (int i = 0; i < other.names.size(); i++) {
            String name = other.names.elementAt(i).toString();
            if (!this.names.contains(name)) {
                add(name, other.getSizeOf(name));
            }
        }
    }
}
