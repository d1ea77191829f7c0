package prirotor;

/**
 * One member slot of a TypeDescriptor: its name, the field code that says how its values are
 * stored, its type, its nesting depth and, for references, the type it points at.
 */
final class ServiceMenuItem {
    private final String name;
    private final short fieldCode;
    private final TypeDescriptor type;
    private final int depth;
    private final TypeDescriptor targetType;

    ServiceMenuItem(final String name, final short fieldCode, final TypeDescriptor type, final int depth,
                    final TypeDescriptor targetType) {
        this.name = name;
        this.fieldCode = fieldCode;
        this.type = type;
        this.depth = depth;
        this.targetType = targetType;
    }

    final String getName() {
        return name;
    }

    /**
     * 0 to 11 are stored values (see FieldTypes.storageType), 12 a type with no stored value and
     * 13 the running end offsets of an array.
     */
    final short getFieldCode() {
        return fieldCode;
    }

    final TypeDescriptor getType() {
        return type;
    }

    final int getDepth() {
        return depth;
    }

    final TypeDescriptor getTargetType() {
        return targetType;
    }

    /**
     * A member whose type has members of its own is laid out inline, taking one slot per member
     * of that type.
     */
    final boolean isInlined() {
        return !type.isEmpty();
    }

    /**
     * Members added by TypeDescriptor.addArrayMember: references (field code 11) into the records
     * of the target type.
     */
    final boolean isArray() {
        return fieldCode == 11;
    }
}
