/*
 * Holds one downloaded piece of a route, decoded into a ValueStore built from a shared schema that
 * is created on first use. A part starts unloaded. loadFrom passes raw bytes to the owning Route,
 * which decodes them through readFrom and only then marks the part loaded. The accessors read
 * typed columns from the store by member index, so they are meaningful only once isLoaded returns
 * true.
 */
package prirotor;

import prirotor.a.BitReader;

public final class RoutePart {
    private static TypeDescriptor PART_TYPE = null;

    private final int index;
    private final Route route;
    private boolean loaded;
    private final ValueStore data;

    RoutePart(Route route, int index) {
        initPartType();
        this.index = index;
        this.route = route;
        this.loaded = false;
        this.data = new ValueStore();
        this.data.initWithSchema(PART_TYPE);
    }

    /**
     * Synchronized so that parts created on different threads build the shared schema only once.
     */
    private static synchronized void initPartType() { // deferred initialization
        if (PART_TYPE == null) {
            TypeDescriptor type = new TypeDescriptor("RoutePart", (short)2);
            type.addNamedMember("length", FieldTypes.of(0));
            type.addNamedMember("time", FieldTypes.of(0));
            type.addNamedMember("seqno", FieldTypes.of(2));
            type.addNamedMember("type", FieldTypes.of(2));
            type.addNamedMember("startDir", FieldTypes.of(2));
            type.addNamedMember("endDir", FieldTypes.of(2));
            type.addNamedMember("name", FieldTypes.fromName("string"));
            type.addNamedMember("point", FieldTypes.of(0));
            type.addNamedMember("x", FieldTypes.of(0));
            type.addNamedMember("y", FieldTypes.of(0));
            PART_TYPE = type;
        }
    }

    public final boolean isLoaded() {
        return loaded;
    }

    final void readFrom(BitReader rd) throws RouteException {
        data.read(rd);
        // Set only after a read that does not throw, so a failed decode leaves the part unloaded.
        loaded = true;
    }

    public final int getIndex() {
        return index;
    }

    public final int[] getXs() {
        return (int[])data.getRawValue(9);
    }

    public final int[] getYs() {
        return (int[])data.getRawValue(10);
    }

    public final int getCount() {
        // The entry count is the length of the first column's array.
        return ((int[])data.getRawValue(0 /*length*/)).length;
    }

    public final String getName(int offset) {
        // Row 0 of the store is skipped, so offset 0 reads the name from row 1.
        return data.newCursor(1 + offset, (short)6, null).getString();
    }

    public final int getTime(int i) {
        return ((int[])data.getRawValue(1 /*time*/))[i];
    }

    public final short getType(int i) {
        return ((short[])data.getRawValue(3 /*type*/))[i];
    }

    public final short getStartDirection(int i) {
        return ((short[])data.getRawValue(4 /*startDir*/))[i];
    }

    public final short getEndDirection(int i) {
        return ((short[])data.getRawValue(5 /*endDir*/))[i];
    }

    final void loadFrom(byte[] data) {
      // hand the loaded data to the route for decoding
        route.onPartLoaded(this, data);
    }
}
