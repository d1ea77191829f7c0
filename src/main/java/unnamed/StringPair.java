/*
 * Immutable Partition value of an id and a version, usable as a hash key. Two pairs are equal when
 * both strings match, the hash XORs the two string hashes, and toString shows only the id.
 */
package unnamed;

import com.app.download.Partition;

public final class StringPair implements Partition {
    private final String first;
    private final String second;

    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }

    /**
     * Copies any Partition into this type so it compares by id and version.
     */
    public static StringPair from(Partition partition) {
        return new StringPair(partition.getId(), partition.getVersion());
    }

    @Override
    public final String getId() {
        return first;
    }

    @Override
    public final String getVersion() {
        return second;
    }

    @Override
    public final boolean equals(Object obj) {
        boolean result = true;
        if (obj != this) {
            StringPair other = (StringPair) obj;
            if (!first.equals(other.first)) {
                result = false;
            } else if (!second.equals(other.second)) {
                result = false;
            }
        }
        return result;
    }

    @Override
    public final int hashCode() {
        return first.hashCode() ^ second.hashCode();
    }

    @Override
    public final String toString() {
        return first;
    }
}
