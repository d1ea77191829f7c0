package prirotor;

import java.util.Hashtable;

/**
 * The built-in types every dataset shares. They have negative type codes: -1 to -14 are the
 * primitive value types, whose field code is -(typeCode + 1), and -15 to -25 are the fixed record
 * layouts the reader itself needs (strings, the table of contents, the child table and the schema
 * record).
 */
final class FieldTypes {
    private static Hashtable byCode;
    private static Hashtable byName;

    private FieldTypes() {
    }

    /**
     * Builds the table once; later calls keep it.
     */
    static synchronized void initialize() {
        if (byCode != null) {
            return;
        }
        byCode = new Hashtable();
        byName = new Hashtable();
        final String[] primitives = {
            "int", "uint", "short", "ushort", "byte", "ubyte", "boolean", "enum",
            "char", "float", "double", "reference", null, "array"
        };
        for (int fieldCode = 0; fieldCode < primitives.length; fieldCode++) {
            if (primitives[fieldCode] != null) {
                register(new TypeDescriptor(primitives[fieldCode], (short) -(fieldCode + 1)));
            }
        }
        final TypeDescriptor array = of(13);
        final TypeDescriptor stringRef = register(new TypeDescriptor("stringref", (short) -25));

        // a string is an array of chars: running end offsets, then the characters
        final TypeDescriptor string = register(new TypeDescriptor("string", (short) -15));
        string.addNamedMember("", array);
        string.addNamedMember("", of(8));

        final TypeDescriptor toc = register(new TypeDescriptor("Toc", (short) -22));
        toc.addNamedMember("type", of(2));
        toc.addNamedMember("length", of(0));

        final TypeDescriptor children = register(new TypeDescriptor("ChildTable", (short) -23));
        children.addNamedMember("classId", of(0));
        children.addNamedMember("typeId", of(0));

        // schema rows: name, id, parent, members {name, index, type, kind}, constants
        final TypeDescriptor member = new TypeDescriptor("SchemaMember", (short) -21);
        member.addNamedMember("name", stringRef);
        member.addNamedMember("index", of(2));
        member.addNamedMember("type", of(2));
        member.addNamedMember("kind", of(4));
        final TypeDescriptor members = new TypeDescriptor("SchemaMembers", (short) -20);
        members.addNamedMember("", array);
        members.addNamedMember("", member);
        final TypeDescriptor constants = new TypeDescriptor("SchemaConstants", (short) -19);
        constants.addNamedMember("", array);
        constants.addNamedMember("", stringRef);
        register(member);
        register(members);
        register(constants);
        final TypeDescriptor schema = register(new TypeDescriptor("Schema", (short) -24));
        schema.addNamedMember("name", stringRef);
        schema.addNamedMember("id", of(2));
        schema.addNamedMember("parent", of(2));
        schema.addNamedMember("members", members);
        schema.addNamedMember("constants", constants);
    }

    private static TypeDescriptor register(final TypeDescriptor type) {
        byCode.put(Short.valueOf(type.getTypeCode()), type);
        byName.put(type.getName(), type);
        return type;
    }

    private static synchronized Hashtable table() {
        if (byCode == null) {
            initialize();
        }
        return byCode;
    }

    /**
     * The primitive type stored with the given field code, e.g. 0 for int and 11 for references.
     */
    static TypeDescriptor of(final int fieldCode) {
        return fromCode((short) -(fieldCode + 1));
    }

    /**
     * The built-in type with the given (negative) type code, or null.
     */
    static TypeDescriptor fromCode(final short typeCode) {
        return (TypeDescriptor) table().get(Short.valueOf(typeCode));
    }

    /**
     * The built-in type with the given name, or null.
     */
    static TypeDescriptor fromName(final String name) {
        table();
        return (TypeDescriptor) byName.get(name);
    }

    /**
     * True for the primitive value types -1 to -14 that have a field code.
     */
    static boolean isPrimitive(final short typeCode) {
        return typeCode <= -1 && typeCode >= -14 && fromCode(typeCode) != null;
    }

    static TypeDescriptor tocSchema() {
        return fromCode((short) -22);
    }

    static TypeDescriptor childTableSchema() {
        return fromCode((short) -23);
    }

    /**
     * How values of a field code are held: the same code for 0 to 11, while the end offsets of
     * arrays (13) are ints (0). -1 for codes with no stored value.
     */
    static int storageType(final short fieldCode) {
        if (fieldCode == 13) {
            return 0;
        }
        return fieldCode >= 0 && fieldCode <= 11 ? fieldCode : -1;
    }

    /**
     * Bytes one value of the storage type takes in memory.
     */
    static int byteSize(final int storageType) {
        switch (storageType) {
            case 0: case 1: case 9: case 11: case 13:
                return 4;
            case 2: case 3: case 8:
                return 2;
            case 4: case 5: case 6: case 7:
                return 1;
            case 10:
                return 8;
            default:
                return 0;
        }
    }
}
