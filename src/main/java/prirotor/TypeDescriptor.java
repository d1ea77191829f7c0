package prirotor;

import prirotor.config.ObjectList;

/**
 * Type metadata for a dataset schema item.
 * Holds the type's name, type code, members and constants.
 */
public final class TypeDescriptor {
    
    private final short typeCode;
    private final String name;
    private final ObjectList constants = new ObjectList();
    private ServiceMenuItem[] members = null;
    private TypeDescriptor superType;
    private short offset;
    private short depth;
    /**
     * Short.MAX_VALUE marks a type that has not been given an index yet; setIndex replaces it.
     */
    private short index = Short.MAX_VALUE;
    
    /**
     * Creates a new type descriptor for the specified type code.
     * 
     * @param name the type name
     * @param typeCode the type code
     */
    TypeDescriptor(final String name, final short typeCode) {
        this.name = name;
        this.typeCode = typeCode;
        this.superType = null;
        this.depth = 0;
        this.offset = 0;
    }
    
    // Schema management methods
    
    /**
     * Adds a member to this type descriptor.
     * 
     * @param member the service menu item to add
     */
    final void addMember(final ServiceMenuItem member) {
        ServiceMenuItem[] newMembers;
        // The array grows by exactly one slot on each call, so adding n members copies O(n²)
        // elements in total; members stays null until the first add.
        if (members == null) {
            newMembers = new ServiceMenuItem[1];
        } else {
            newMembers = new ServiceMenuItem[members.length + 1];
            System.arraycopy(members, 0, newMembers, 0, members.length);
        }
        newMembers[newMembers.length - 1] = member;
        members = newMembers;
    }
    
    /**
     * Adds a named member with the specified type.
     * 
     * @param name the member name
     * @param type the member type descriptor
     */
    final void addNamedMember(final String name, final TypeDescriptor type) {
        // A type with no members still takes one slot of its own. That is why size() reports 1 for
        // it.
        if (type.isEmpty()) {
            // Empty type
            final short fieldCode = type.typeCode == -25 ? 
                (short) 1 : type.getSignatureCode();
            addMember(new ServiceMenuItem(name, fieldCode, type, 1, null));
        } else {
            // Copy the type's members, the first one under the given name
            final ServiceMenuItem first = type.members[0];
            final short fieldCode = first.getFieldCode();
            addMember(new ServiceMenuItem(name, fieldCode, type, 1, first.getTargetType()));
            
            // This loop starts at 1 because the first member was already added above.
            for (short i = 1; i < type.size(); i++) {
                final ServiceMenuItem item = type.members[i];
                final short itemFieldCode = item.getFieldCode();
                addMember(new ServiceMenuItem("", itemFieldCode, item.getType(), 
                    item.getDepth() + 1, item.getTargetType()));
            }
        }
    }
    
    /**
     * Adds a member with field code 11 that refers to the given type.
     * 
     * @param name the member name
     * @param type the referenced type
     */
    final void addArrayMember(final String name, final TypeDescriptor type) {
        addMember(new ServiceMenuItem(name, (short) 11, FieldTypes.of(11), 
            1, type));
    }
    
    // Size and depth methods
    
    /**
     * Returns the number of members (always  at least 1).
     * 
     * @return the member count
     */
    final short size() {
        // A type with no members counts as one slot, matching the single member addNamedMember
        // adds for it. Use length() for the real count.
        return (short) (members == null ? 1 : members.length);
    }
    
    /**
     * Returns the actual number of members (may be 0).
     * 
     * @return the actual member count
     */
    final int length() {
        return members == null ? 0 : members.length;
    }
    
    /**
     * Checks if this type has no members.
     * 
     * @return true if empty, false otherwise
     */
    public final boolean isEmpty() {
        return members == null;
    }
    
    /**
     * Checks if this type is a subtype of the specified type code.
     * 
     * @param typeCode the type code to check against
     * @return true if this is a subtype, false otherwise
     */
    public final boolean isSubtypeOf(final short typeCode) {
        // This walks the superType chain recursively, so a cycle in the chain would never
        // terminate.
        return this.typeCode == typeCode || 
               (superType != null && superType.isSubtypeOf(typeCode));
    }
    
    // Getter methods
    
    /**
     * Returns the type name.
     * 
     * @return the type name
     */
    public final String getName() {
        return name;
    }
    
    /**
     * Returns the type code.
     * 
     * @return the type code
     */
    public final short getTypeCode() {
        return typeCode;
    }

    /**
     * Returns the signature code for this type.
     * 
     * @return -(typeCode + 1) for types known to {@link FieldTypes}, 12 otherwise
     */
    public final short getSignatureCode() {
        if (FieldTypes.isPrimitive(typeCode)) {
            // For example, type code 3 gives -4. Negative results mark types known to FieldTypes,
            // and 12 marks all others.
            return (short) (-(typeCode + 1));
        } else {
            return (short) 12;
        }
    }
    
    /**
     * Returns the depth of this type in the hierarchy.
     * 
     * @return the depth level
     */
    public final short getDepth() {
        return depth;
    }
    
    /**
     * Returns the index of this type.
     * 
     * @return the type index
     */
    public final short getIndex() {
        return index;
    }
    
    // Setter methods
    
    /**
     * Sets the depth of this type.
     * 
     * @param depth the depth level
     */
    final void setDepth(final short depth) {
        this.depth = depth;
    }
    
    /**
     * Returns the offset of this type.
     * 
     * @return the type offset
     */
    final short getOffset() {
        return offset;
    }
    
    /**
     * Sets the index of this type.
     * 
     * @param index the type index
     */
    final void setIndex(final short index) {
        this.index = index;
    }
    
    /**
     * Sets the offset of this type.
     * 
     * @param offset the type offset
     */
    final void setOffset(final short offset) {
        this.offset = offset;
    }
    
    // Type hierarchy methods
    
    /**
     * Inherits members from another type descriptor.
     * 
     * @param superType the super type to inherit from
     */
    final void inheritFrom(final TypeDescriptor superType) {
        // Inherited members are appended after any already present, and the member objects are
        // shared with the supertype, not copied. This iterates over length(), so a supertype with no
        // members adds nothing.
        for (short i = 0; i < superType.length(); i++) {
            addMember(superType.members[i]);
        }
        this.superType = superType;
    }
    
    // Member access methods
    
    /**
     * Returns the member at the specified offset.
     * 
     * @param offset the member offset
     * @return the service menu item at that offset
     */
    final ServiceMenuItem getMember(final short offset) {
        return members[offset];
    }
    
    /**
     * Returns the size of the item type of the array reached from the member
     * at the specified offset, following first members until an array is found.
     * 
     * @param offset the member offset
     * @return the size of the array's item type
     */
    final int getArrayLength(final short offset) {
        TypeDescriptor type = members[offset].getType();
        // This follows first members downward until it reaches an array type. Member 1 of that
        // array holds the item type.
        while (!type.isArray()) {
            type = type.members[0].getType();
        }
        return type.members[1].getType().size();
    }
    
    /**
     * Returns the next index after the specified base index.
     * 
     * @param baseIndex the base index
     * @return the next index
     */
    public final short nextIndex(final short baseIndex) {
        try {
            // An inlined member takes up as many slots as its type's size(). For example, at base
            // 2 with an inlined type of size 3, the next index is 5.
            final short nextIndex = members[baseIndex].isInlined() ? 
                (short) (baseIndex + members[baseIndex].getType().size()) : 
                (short) (baseIndex + 1);
            
            // Short.MAX_VALUE signals that no member follows. Any failure while computing the
            // index is turned into IllegalArgumentException.
            return nextIndex >= size() ? Short.MAX_VALUE : nextIndex;
        } catch (final Exception e) {
            throw new IllegalArgumentException();
        }
    }
    
    /**
     * Returns the index of the member with the specified name.
     * 
     * @param name the member name
     * @return the member index
     * @throws IllegalArgumentException if member not found
     */
    public final short indexOf(final String name) {
        // This matches the first member with the given name. Copied sub-members have empty names,
        // so they are found only when the name is "".
        for (short i = 0; i < length(); i++) {
            if (members[i].getName().equals(name)) {
                return i;
            }
        }
        throw new IllegalArgumentException(name);
    }
    
    // Array methods
    
    /**
     * Checks if this type represents an array.
     * 
     * @return true if this is an array type
     */
    public final boolean isArray() {
        // An array is a type whose first member has field code 13 and is not inlined. Its item
        // type is held in member 1.
        return members != null && 
            members[0].getFieldCode() == 13 &&
            !members[0].isInlined();
    }
    
    /**
     * Checks if this type represents a named array.
     * Without at least two members, only the type code -25 counts as one.
     * 
     * @return true if this is a named array type
     */
    public final boolean isNamedArray() {
        if (members != null && members.length > 1) {
            return members[0].getFieldCode() == 13 &&
                !members[0].isInlined() &&
                members[1].getFieldCode() == 8;
        }
        // Without two members, only type code -25 counts as a named array, even when the type has
        // no members at all.
        return typeCode == -25;
    }
    
    // Constants methods
    
    /**
     * Adds a constant to this type.
     * 
     * @param value the constant value
     */
    final void addConstant(final String value) {
        constants.add(value);
    }
    
    /**
     * Returns the number of constants.
     * 
     * @return the constant count
     */
    public final int getConstantCount() {
        return constants.size();
    }
    
    /**
     * Returns the constant at the specified index.
     * 
     * @param index the constant index
     * @return the constant value
     */
    public final String getConstant(final short index) {
        // Constants are indexed by a short, so entries past Short.MAX_VALUE cannot be reached from
        // here.
        return (String) constants.get(index);
    }
    
    /**
     * Checks if this type has constants.
     * 
     * @return true if constants are present
     */
    public final boolean hasConstants() {
        return constants.size() != 0;
    }
    
    
    
    // Array type methods
    
    /**
     * Returns the array item class for array types.
     * 
     * @return the item type descriptor
     * @throws RouteException if not an array
     */
    public final TypeDescriptor getArrayItemClass() throws RouteException {
        if (!isArray()) {
            throw new RouteException("getArrayItemClass() on a non array object");
        }
        return members[1].getType();
    }
    
    // Field type methods
    
    /**
     * Returns the type of the member at the specified offset.
     * 
     * @param offset the member offset
     * @return the member type descriptor
     */
    public final TypeDescriptor getMemberType(final short offset) {
        try {
            return members[offset].getType();
        } catch (final Exception e) {
            throw new IndexOutOfBoundsException();
        }
    }
    
    /**
     * Returns the field type for the member at the specified offset.
     * 
     * @param offset the member offset
     * @return the field type descriptor
     */
    public final TypeDescriptor getFieldType(final short offset) {
        try {
            final TypeDescriptor type = members[offset].getType();
            // For an array member, the target type is stored on the member that follows it, at
            // offset + 1.
            return type.isArray() ? 
                members[(short) (offset + 1)].getTargetType() : 
                members[offset].getTargetType();
        } catch (final Exception e) {
            throw new IndexOutOfBoundsException();
        }
    }
}
