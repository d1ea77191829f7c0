package se.pridatra.model;

import se.pridatra.palette.api.CacheItem;
import se.pridatra.util.Rankable;

/**
 * A wrapper implementing the ranked-sort algorithm.
 */
public final class RecentEntry implements Rankable {

    private Object value = null;
    private boolean pinned = false;
    private CacheItem item;

    /**
     * Instantiates a new ranked timespot, based on the specified value and
     * cacheItem.
     */
    public RecentEntry(CacheItem item, Object value, boolean pinned) {
        this.item = item;
        this.value = value;
        this.pinned = pinned;
    }

    public RecentEntry(CacheItem item, Object value) {
        this(item, value, false);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////

    /** @return the CacheItem associated with this object  */
    public final CacheItem getItem() {
        return item;
    }
    public final Object getValue() {
        return value;
    }

    @Override
    public final String toString() {
        return value.toString();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Rankable.compare
     * @return 1 if the other entry's timestamp is greater than this entry's sort key,
     *         -1 if it is smaller, 0 otherwise
     */
    @Override
    public final int compare(Object o, int sort) {
        // Entries without an item sort before any non-null entry.
        if (item == null) {
            return (o == null ? 0 : -1);
        }
        else {
            try {
                if (!(o instanceof RecentEntry))
                    return 0;
                RecentEntry entry = (RecentEntry)o;
                // Compares the other entry's timestamp with this entry's sort key; e.g. 1000 - 900
                // gives 1.
                long diff = entry.item.getMillis() - item.getMillis();
                return (diff > 0 ? 1 : diff == 0 ? 0 : -1);
            }
            catch (NullPointerException e) {
                return 1;
            }
        }
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == null)
            return (value == null);
        if (value == null)
            return obj == null;
        // Equality is by case-insensitive text, so "Home" and "home" are duplicates; hashCode is
        // not overridden to match.
        return (obj.toString().equalsIgnoreCase(toString()));
    }

    public final boolean isPinned() {
        return this.pinned;
    }
}
