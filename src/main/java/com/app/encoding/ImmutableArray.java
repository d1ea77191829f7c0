/*
 * Immutable, append-only list of non-null objects. Each add copies the backing array into a new
 * instance that is one slot longer, so no existing instance ever changes and all of them can be
 * shared. The single empty instance from empty() is the start of every list built that way.
 * Equality, hashing and the text form all walk the elements in order and use each element's own
 * methods.
 */
package com.app.encoding;

public final class ImmutableArray {

    private static final ImmutableArray EMPTY = new ImmutableArray(
            new Object[] {});
    private final Object[] items;

    /**
     * Stores the array without copying it, so the only arrays passed in are fresh ones that no
     * other code holds, as empty() and add create them.
     */
    private ImmutableArray(Object[] content) {
        this.items = content;
    }

    public static ImmutableArray empty() {
        return EMPTY;
    }

    public final int size() {
        return items.length;
    }

    public final Object get(int index) {
        return items[index];
    }

    /**
     * Each call copies every element, so building n elements by repeated add costs O(n²) in total.
     * For example, adding to a 3-element list allocates 4 slots and leaves the original at size 3.
     */
    public final ImmutableArray add(Object item) {
        if (item == null) {
            throw new NullPointerException("May not add null as an element.");
        }
        Object[] newItems = new Object[items.length + 1];
        System.arraycopy(items, 0, newItems, 0, items.length);
        newItems[items.length] = item;
        return new ImmutableArray(newItems);
    }

    @Override
    public final boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof ImmutableArray) {
            ImmutableArray other = (ImmutableArray) obj;
            if (items.length == other.items.length) {
                for (int i = 0; i < items.length; i++) {
                    if (!items[i].equals(other.items[i])) {
                        return result;
                    }
                }
                result = true;
            }
        }
        return result;
    }

    @Override
    public final int hashCode() {
        // XOR of the element hashes, seeded with 31, ignores order, so [a, b] and [b, a] hash
        // alike. Equal lists still always get equal hashes.
        int hashCode = 31;
        for (int i = 0; i < items.length; i++) {
            hashCode ^= items[i].hashCode();
        }
        return hashCode;
    }

    @Override
    public final String toString() {
        String result;
        if (items.length == 0) {
            result = "[]";
        } else {
            StringBuffer b = new StringBuffer("[");
            b.append(items[0].toString());
            for (int i = 1; i < items.length; i++) {
                b.append(", ");
                b.append(items[i].toString());
            }
            b.append("]");
            result = b.toString();
        }
        return result;
    }
}
