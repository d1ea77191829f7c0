package prirotor;

import com.app.encoding.StringUtils;

/**
 * Passes on only the delegate's items whose attribute compares true with the given value(s).
 * Operators: EQ 0, NEQ 1, LT 2, LTE 3, GT 4, GTE 5, MATCH 6 (wildcards * and ?), IN 7 and NIN 8,
 * the last two against a list of values. Numeric attributes are compared as numbers, strings and
 * named constants as text.
 */
public final class AttributeFilter extends DelegatingNode {
    private final String attrName;
    private final int op;
    private final String[] values;
    private short attrIndex = Short.MAX_VALUE;
    private boolean textual;

    public AttributeFilter(final DelegatingNode delegate, final String attrName, final int op, final String value) {
        this(delegate, attrName, op, new String[] {value});
    }

    public AttributeFilter(final DelegatingNode delegate, final String attrName, final int op, final String[] values) {
        super(delegate);
        this.attrName = attrName;
        this.op = op;
        this.values = values;
    }

    /**
     * True for the operators that take one value, false for IN and NIN.
     */
    public static boolean isSingleValueOp(final int op) {
        return op != 7 && op != 8;
    }

    @Override
    public final void resetAll() throws RouteException {
        super.resetAll();
        attrIndex = Short.MAX_VALUE;
    }

    @Override
    public final boolean advance(final GeoCursor cursor) throws RouteException {
        if (attrIndex == Short.MAX_VALUE) {
            final TypeDescriptor item = getDelegate().getCurrentItem();
            attrIndex = item.indexOf(attrName);
            final TypeDescriptor type = item.getMemberType(attrIndex);
            textual = type.isNamedArray() || type.hasConstants() || !FieldTypes.isPrimitive(type.getTypeCode());
        }
        while (getDelegate().advance(cursor)) {
            if (accepts(cursor)) {
                return true;
            }
        }
        return false;
    }

    private boolean accepts(final DataCursor cursor) {
        if (op == 7 || op == 8) {
            boolean found = false;
            for (int i = 0; i < values.length && !found; i++) {
                found = compare(cursor, values[i]) == 0;
            }
            return found == (op == 7);
        }
        if (op == 6) {
            return StringUtils.matches(text(cursor), values[0]);
        }
        final int c = compare(cursor, values[0]);
        switch (op) {
            case 0: return c == 0;
            case 1: return c != 0;
            case 2: return c < 0;
            case 3: return c <= 0;
            case 4: return c > 0;
            case 5: return c >= 0;
            default: throw new IllegalArgumentException("Unknown filter operator " + op);
        }
    }

    /** Compares the attribute of the cursor's item with value: negative when it is smaller. */
    private int compare(final DataCursor cursor, final String value) {
        if (textual) {
            return text(cursor).compareTo(value);
        }
        final double number = number(cursor);
        final double wanted = Double.parseDouble(value);
        return number < wanted ? -1 : (number > wanted ? 1 : 0);
    }

    private String text(final DataCursor cursor) {
        final TypeDescriptor type = cursor.getType().getMemberType(attrIndex);
        if (type.hasConstants()) {
            return cursor.getSibling(attrIndex).getFieldName();
        }
        if (textual) {
            return cursor.getStringAt(attrIndex);
        }
        final int code = type.getSignatureCode();
        return code == 9 || code == 10 ? String.valueOf(number(cursor)) : String.valueOf((long) number(cursor));
    }

    private double number(final DataCursor cursor) {
        switch (cursor.getType().getMemberType(attrIndex).getSignatureCode()) {
            case 2: case 3:
                return cursor.getShortAt(attrIndex);
            case 4: case 5: case 7:
                return cursor.getByteAt(attrIndex);
            case 6:
                return cursor.getBooleanAt(attrIndex) ? 1 : 0;
            case 9:
                return cursor.getFloatAt(attrIndex);
            case 10:
                return cursor.getDoubleAt(attrIndex);
            default:
                return cursor.getIntAt(attrIndex);
        }
    }
}
