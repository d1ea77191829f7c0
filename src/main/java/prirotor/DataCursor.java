package prirotor;

import com.app.logging.Logger;

/**
 * API for high-performance access to data.
 * Provides low-level access to dataset content for maximum performance.
 */
public class DataCursor {
    /**
     * Creates a data object that is not bound to a store.
     */
    public DataCursor() {
    }
    private static final Logger LOG = Logger.forTag("DataObject");

    /**
     * The row position of this data within the store's arrays.
     */
    protected int position;
    private ValueStore store;
    private Cluster strings;
    protected DataContext context;
    private short baseIndex;
    private short depth;
    

    
    /**
     * Creates a new data object with the specified parameters.
     * 
     * @param store the ValueStore containing this data
     * @param strings the strings container
     * @param baseIndex the base index for sub-stores
     * @param position the position within the store
     * @param depth the depth in the type hierarchy
     * @param context the data context for this object
     */
    DataCursor(final ValueStore store, final Cluster strings, final short baseIndex, 
                       final int position, final short depth, final DataContext context) {
        this.store = store;
        this.strings = strings;
        this.context = context;
        this.baseIndex = baseIndex;
        this.depth = depth;
        this.position = position;
    }
    
    /**
     * Assigns parameters from another data object.
     * 
     * @param store the ValueStore containing this data
     * @param strings the strings container
     * @param baseIndex the base index for sub-stores
     * @param position the position within the store
     * @param depth the depth in the type hierarchy
     * @param context the data context for this object
     */
    final void assign(final ValueStore store, final Cluster strings, final short baseIndex, final int position,
                      final short depth, final DataContext context) {
        this.store = store;
        this.strings = strings;
        this.context = context;
        this.baseIndex = baseIndex;
        this.depth = depth;
        this.position = position;
    }
    
    /**
     * Assigns all values from another data object.
     * 
     * @param other the other data object to copy from
     */
    final void assignFrom(final DataCursor other) {
        assign(other.store, other.strings, other.baseIndex, other.position, other.depth, other.context);
    }
    
    /**
     * Returns the type descriptor for this data object.
     * Handles both root-level and nested composite types by traversing the type hierarchy.
     * 
     * @return the TypeDescriptor for this data object
     */
    public final TypeDescriptor getType() {
        TypeDescriptor result;
        // At depth 0 the cursor stands for the whole record. Deeper cursors start from the member
        // at baseIndex and follow first members down until they reach this cursor's depth.
        if (depth == 0) {
            result = store.getSchema();
        } else {
            result = store.getSchema()
                        .getMember(baseIndex).getType();
            for (int i = (store.getSchema()).getMember(
                        baseIndex).getDepth(); i < depth; i++) {
                result = result.getMember((short) 0).getType();
            }
        }
        return result;
    }
    
    /**
     * Returns the integer value from this store.
     * 
     * @return the integer value at the store's position
     */
    
    public final int getInt() {
        // Each member slot holds one primitive array, and position selects the row. The cast fails
        // if the slot has a different element type.
        return ((int[]) store.getValue(baseIndex))[position];
    }
    
    /**
     * Gets the integer value at the specified store index.
     * 
     * @param ordinal the store index
     * @return the integer value at the specified store
     */
    public final int getIntAt(final short ordinal) {
        return ((int[]) store.getValue(baseIndex + ordinal))[position];
    }
    
    /**
     * Sets the integer value in the store.
     * 
     * @param value the integer value to set
     */
    final void setInt(final int value) {
        ((int[]) store.getValue(baseIndex))[position] = value;
    }
    
    /**
     * Returns the short value from the internal store.
     * 
     * @return the short value stored at the current position of this field's array
     */
    public final short getShort() { 
        return ((short[]) store.getValue(baseIndex))[position];
    }
   
    /**
     * Returns the value of the short field with the specified ordinal.
     * 
     * @param ordinal the ordinal position of the field
     * @return the value of the short field at the specified ordinal
     */
    public final short getShortAt(final short ordinal) {
        return ((short[]) store.getValue(baseIndex + ordinal))[position];
    }
    
    /**
     * Returns the byte value of the field at the current position.
     * 
     * @return the byte value stored at the current position of this field's array
     */
    public final byte getByte() { 
        return ((byte[]) store.getValue(baseIndex))[position];        
    }
    


 /**
     * Return the byte declared field at the specified ordinal.
     * 
     * @param ordinal  the ordinal of the field whose value we return
     * @return the byte declared field at the specified ordinal
     */
    public final byte getByteAt(final short ordinal) {
        return ((byte[]) store.getValue(baseIndex + ordinal))[position];
    }
    
    /**
     * Gets the boolean value at the specified store index.
     * 
     * @param ordinal the store index
     * @return the boolean value at the specified store
     */
    public final boolean getBooleanAt(final short ordinal) {
        return ((boolean[]) store.getValue(baseIndex + ordinal))[position];
    }
    
    /**
     * Sets the boolean value in the store.
     * 
     * @param value the boolean value to set
     */
    final void setBoolean(final boolean value) {
        ((boolean[]) store.getValue(baseIndex))[position] = value;
    }
    
    /**
     * Returns the float value at the specified ordinal.
     * 
     * @param ordinal the ordinal position of the float value
     * @return the float value at the specified ordinal
     */
    public final float getFloatAt(final short ordinal) {
        return ((float[]) store.getValue(baseIndex + ordinal))
                                    [position];
    }
    
    /**
     * Returns the double value at the specified ordinal.
     * 
     * @param ordinal the ordinal position of the double value
     * @return the double value at the specified ordinal
     */
    public final double getDoubleAt(final short ordinal) {
        return ((double[]) store.getValue(
            baseIndex + ordinal))[position];
    }
    
    /**
     * Returns the length of the current string.
     * 
     * @return an integer corresponding to the length of the current string
     */
    public final int getLength() {
        final int[] offsets = (int[]) store.getValue(baseIndex);
        // Offsets are cumulative end positions. For example, with offsets {3, 7}, row 0 has length
        // 3 and row 1 has length 4.
        return position == 0? offsets[position]
            : offsets[position] - offsets[position - 1];
    }
    
    /**
     * Returns the length as saved at the specified index.
     * 
     * @param baseIndex the offset from this object's base index
     * @return the length at the specified index
     */
    final int getLengthAt(final int baseIndex) {
        final int[] offsets = (int[]) 
                     store.getValue((short) (this.baseIndex + baseIndex));
        return position == 0? offsets[position]
            : offsets[position] - offsets[position - 1];
    }
    
    /**
     * Return the data object corresponding to the child field of the current 
     * object that matches with the parameter specifying the offset of the child. 
     * 
     * @param index  the index in the array
     * @return the data object corresponding to the child field of the current 
     * object. 
     */
    

    public final DataCursor getChild(final int index) {
        final int[] offsets   = (int[]) store.getValue(baseIndex);
        // A child lives in the next slot, baseIndex + 1. Its row is the parent's start offset plus
        // index; with offsets {3, 7}, child 2 of row 1 is row 5.
        final int   childPos   = position == 0 ? index
                                                      : offsets[position - 1] + index;
        final DataCursor result    = new DataCursor(store, strings, 
                (short) (baseIndex + 1), childPos, (short) (depth + 1), 
                context);
        
        return result;
    }
    
    /**
     * Fills the specified DataObject with the child data for the given index.
     * Prevents creating a new DataObject.
     *
     * @param index the index to fill
     * @param result the DataObject to fill with the child data
     * @return the updated DataObject
     */
    final DataCursor getChildInto(final int index, final DataCursor result) {
        final int[]  offsets    = (int[]) store.getValue(baseIndex);
        final int    childPos   = position == 0 ? index : offsets[position - 1] + index;
        result.assign(store, strings, (short) (baseIndex + 1), childPos, (short) (depth + 1), context);
        return result;
    }

    /**
     * Returns the string at the current position.
     * 
     * @return The string at the current position.
     */
    public final String getString() {
        final int[] offsets = (int[]) store.getValue(baseIndex);
        final String result;
        // Members whose field code is not 13 keep an index into the shared string table. Code 13
        // members keep their characters in the next slot, bounded by the cumulative offsets.
        if (store.getSchema().getMember(baseIndex).getFieldCode() != 13) {
            result = strings.getString(offsets[position]);
        } else {
            final int start = position == 0? 0 : offsets[position - 1];
            final int stop  = offsets[position];
            // An empty range returns "" and skips allocating a new String.
            result = stop - start > 0
                                         ? new String((char[]) store.getValue(baseIndex + 1), 
                                               start, stop - start)
                                         : "";
        }
        return result;
    }
    
    /**
     * Returns the string of the member at the specified ordinal.
     * 
     * @param position the ordinal of the member
     * @return      the string at the current position of that member
     */

    public final String getStringAt(final short position) {
        final int[] offsets = (int[]) store.getValue(baseIndex + position);
        final String result;
        // This branch is chosen by the member's type code (-25), whereas getString chooses by
        // field code 13.
        if (store.getSchema().getMemberType(position).getTypeCode() == -25) {
            result = strings.getString(offsets[this.position]);
        } else {
            final int start = this.position == 0? 0 : offsets[this.position - 1];
            final int stop  = offsets[this.position];
            result = stop - start > 0? new String(
                (char[]) store.getValue(baseIndex + 1 + position),
                            start, stop - start) : "";
        }
        return result;
    }

    /**
     * Fills the provided integer array with the offsets for string data.
     * 
     * @param offsets the integer array to fill with offsets
     * @return The integer array filled with the string offsets.
     */
    final int[] fillOffsets(final int[] offsets) {
        final int[] intArray = (int[]) store.getValue(baseIndex);
        // offsets[0] receives the start of this row, and the returned array is the following slot,
        // which holds the data.
        offsets[0] = position == 0? 0 : intArray[position - 1];
        return (int[]) store.getValue(baseIndex + 1 + 0);
    }
    
    /**
     * Returns the start index of this object in the store.
     * 
     * @return this object's start index in the following sub-store
     */
    public final int getStart() {
        final int[] offsets = (int[]) store.getValue(baseIndex);
        return position == 0 ? 0 : offsets[position - 1];
    }
    
    /**
     * Returns the starting index at the specified position.
     * 
     * @param position the position to get the starting index from
     * @return the starting index at the specified position
     */
    final int getStartAt(final int position) {
        final int[] offsets = (int[]) store.getValue((short) (baseIndex + position));
        return this.position == 0 ? 0 : offsets[this.position - 1];
    }
    
    /**
     * Returns the value at the current position.
     * 
     * @return the value at the current position
     */
    public final Object getValue() {
        return getValueAt((short) 0);
    }
    
    /**
     * Returns the value at the specified ordinal position.
     * 
     * @param ordinal the ordinal position of the value
     * @return the value at the specified ordinal position
     */
    public final Object getValueAt(final short ordinal) {
        return store.getValue(baseIndex + 1 + ordinal);
    }

    /**
     * Fetches the boolean array from the data object.
     * 
     * @param offsets array to store the offsets
     * @return the boolean array from the data object
     */
    final boolean[] getBooleanArray(final int[] offsets) {
        final int[] ints = (int[]) store.getValue(baseIndex);
        offsets[0] = position == 0? 0 : ints[position - 1];
        // This reads the slot right after baseIndex, which holds the data.
        return (boolean[]) store.getValue(baseIndex + 1 + 0);
    }

    /**
     * Returns the name of the field corresponding to this data object.
     * 
     * @return the name of the field
     */
    public final String getFieldName() {
        // The short stored at this position is an index into the type's constant table.
        return getType().getConstant(getShort());
    }
    
    // Package-private methods for internal use
    
    /**
     * Checks if this data object is bound to a store.
     * 
     * @return true if bound, false otherwise
     */
    final boolean isBound() {
        return store != null;
    }
    
    /**
     * Returns the strings container.
     * 
     * @return the Strings object
     */
    final Cluster getStrings() {
        return strings;
    }
    
    /**
     * Resizes the array at this position to the specified length.
     * Realigns associated arrays including offsets.
     * 
     * @param newLength the new length of the array
     */
    final void shiftBy(final int newLength) { /* Non-public API */
        final ValueStore innerStore = store;
        
        // arrayLength is the number of slots the item type occupies after baseIndex. The loop
        // below adjusts each of those slots.
        final int arrayLength   = innerStore.getSchema().getArrayLength(baseIndex);
        final int arraySize     = getLength();
        final int newArraySize  = newLength;
        // A positive variation grows the array and a negative one shrinks it.
        final int sizeVariation = newArraySize - arraySize;
        
        // Scan through members of the array
        int i = baseIndex + 1;
        for (; i <= baseIndex + arrayLength; i++) {
            // Update the value of the size available in store
            innerStore.setCount(i, innerStore.getCount(i) + sizeVariation);
            
            // Now extend the offsets of nested variable-length members
            final ServiceMenuItem member = innerStore.getSchema().getMember((short) i);
            if (member.getFieldCode() == 13) {
                final int[] offsets = (int[]) innerStore.getValue(i);
                final int size      = innerStore.getCount(i);
                // The new tail entries copy the last offset that existed before the change, so the
                // added nested rows start out empty. This happens only when the count has grown
                // and sizeVariation is positive; otherwise the inner loop does nothing.
                final int offset    = size > sizeVariation
                                              ? offsets[size - 1 - sizeVariation]
                                              : 0;
                
                for (int j = 0; j < sizeVariation; j++) {
                    offsets[size - j - 1] = offset;
                }
                
                // This skips the nested array's own item slots, which are not resized here.
                i += innerStore.getSchema().getArrayLength((short) i);
            }
        }
        
        // Finally, update the array length
        final int[] offsets = (int[]) innerStore.getValue(baseIndex);
        // Cumulative offsets after this row are set equal to this row's new end, which gives every
        // later row zero length.
        offsets[position] += sizeVariation;
        
        for (i = position + 1; i < innerStore.getCount(baseIndex); i++) {
            offsets[i] = offsets[position];
        }
    }
    
    /**
     * Returns the record referenced by this field.
     * 
     * @return the referenced data object, or null if the reference is 0
     */
    public final DataCursor getTail() {
        DataCursor result = null;
        final int n = getInt();
        // A reference of 0 means none. Nonzero references are 1-based, so n - 1 is the row in the
        // target type's record store.
        if (n != 0) {
            final TypeDescriptor type = store.getSchema()
                                        .getMember(baseIndex).getTargetType();
            final ValueStore tailCluster = strings.findRecordByType(
                                type.getTypeCode());
            // A referenced record starts at depth 0 in its own store and has no data context.
            result = new DataCursor(tailCluster, 
                    strings, (short) 0, n - 1, (short) 0, null);
        }
        return result;
    }
    
    /**
     * Returns the record referenced by the field at the specified ordinal position.
     * 
     * @param ordinal the ordinal position
     * @return the referenced data object, or null if the reference is 0
     */
    public final DataCursor getTailAt(final short ordinal) {
        DataCursor result = null;
        final int n = getIntAt(ordinal);
        if (n != 0) {
            final TypeDescriptor type = store.getSchema().getMember(
                (short) (baseIndex + ordinal)).getTargetType();
            final ValueStore tailCluster = strings.findRecordByType(
                    type.getTypeCode());            
            result = new DataCursor(tailCluster, 
                    strings, (short) 0, n - 1, (short) 0, null);

        }
        return result;
    }
    
    /**
     * Fills the specified DataObject with the referenced record.
     * Prevents creating a new DataObject.
     *
     * @param result the DataObject to fill with the referenced record
     * @return the filled DataObject, or null if the reference is 0
     */
    final DataCursor getTailInto(final DataCursor result) {
        DataCursor retVal = null;
        final int n = getInt();
        if (n != 0) {
            final TypeDescriptor type = store.getSchema().getMember(baseIndex).getTargetType();
            final ValueStore tailCluster = strings.findRecordByType(type.getTypeCode());
            result.assign(tailCluster, strings, (short) 0, n - 1, (short) 0, null);
            retVal = result;
        }
        return retVal;
    }
    final DataCursor getTailIntoZero(final DataCursor result) {
        DataCursor retVal = null;
        final int n = getInt();
        if (n != 0) {
            final TypeDescriptor type = store.getSchema().getMember((short)(baseIndex+0)).getTargetType();
            final ValueStore tailCluster = strings.findRecordByType(type.getTypeCode());
            result.assign(tailCluster, strings, (short) 0, n - 1, (short) 0, null);
            retVal = result;
        }
        return retVal;
    }
    /**
     * Returns the data object for the member at the given offset from this one.
     * 
     * @param index the member offset
     * @return a new data object for the member
     */
    public final DataCursor getSibling(final int index) {
        return new DataCursor(store, strings, (short) (baseIndex + index), 
                     position, index == 0? (short) (depth + 1) : (short) 1, context);
    }
    
    /**
     * Fills the specified DataObject with the data for the Zero-th sibling.
     * Prevents creating a new DataObject.
     *
     * @param result the DataObject to fill with the child data
     * @return the updated DataObject
     */
    final DataCursor assignInto(final DataCursor result) {
        result.assign(store, strings, (short) (baseIndex + 0), 
                     position, (short) (depth + 1), context);
        return result;
    }  

    /**
     * Returns a sibling data object with the specified name.
     * 
     * @param name the name of the sibling
     * @return a new data object for the named sibling
     * @throws IllegalArgumentException if the name is not found
     */
    public final DataCursor getByName(final String name) {
        final short index = getType().indexOf(name);
        // indexOf throws when the name is not found, so this check only fires if a member sits at
        // index Short.MAX_VALUE.
        if (index == Short.MAX_VALUE) {
            throw new IllegalArgumentException();
        }
        return getSibling(index);
    }
    
    /**
     * Checks if this data object is null.
     * 
     * @return true if null, false otherwise
     */
    public final boolean isNull() {
        return store == null;
    }
    
    /**
     * Returns the key packed by the strings container for this position.
     * 
     * @return the long value for the current position
     */
    public final long getLong() {
        // The key is formed from the 1-based position.
        return strings.packKey(position + 1);
    }
    
}
