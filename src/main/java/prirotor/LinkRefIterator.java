/*
 * Follows a named reference attribute on each item from a delegate iterator and yields the
 * referenced targets one by one. resolveReference reads the attribute's member type on
 * construction and on reset. It records the attribute index and the target item's type code, and
 * picks one of four modes: a single reference or an array of them, each either direct or wrapped
 * in "LinkRefRev". advance pulls rows from the delegate's cursor and writes each target into the
 * caller's cursor. getCurrentItem reports the target item type, not the delegate's.
 */
package prirotor;

public final class LinkRefIterator extends DelegatingNode {
    private final String attrName;
    /**
     * Mode set by resolveReference: 0 single direct, 1 single LinkRefRev, 2 array direct, 3 array
     * of LinkRefRev. Any other value makes advance return false.
     */
    private int state;
    private short attrIndex;
    /**
     * In modes 2 and 3 this is the array of the current delegate row, and cursorPos is the next
     * element to yield from it.
     */
    private DataCursor cursor = new DataCursor();
    private int refValue = 0;
    private int cursorPos = -1;

    public LinkRefIterator(DatasetIterator d, String name) throws RouteException {
        super(d);
        attrName = name;
        resolveReference();
    }

    @Override
    public final void resetAll() throws RouteException {
        super.resetAll();
        resolveReference();
    }

    /**
     * Runs only when getRoot() is non-null. Array types are tested first, so the item class
     * decides between modes 2 and 3. A type that matches no branch throws RouteException.
     */
    private void resolveReference() throws RouteException {
        if (getRoot() != null) {
            TypeDescriptor item = getDelegate().getCurrentItem();
            attrIndex = item.indexOf(attrName);
            TypeDescriptor attr_type = item.getMemberType(attrIndex);
            if (attr_type.isArray()) {
                if (attr_type.getArrayItemClass() == FieldTypes.of(11)) {
                    refValue = item.getFieldType(attrIndex).getTypeCode();
                    state = 2;
                } else if (attr_type.getArrayItemClass().getName().equals("LinkRefRev")) {
                    // For a LinkRefRev wrapper, the target type comes from the wrapper's first
                    // member, not from the attribute.
                    refValue = attr_type.getArrayItemClass().getFieldType((short)0).getTypeCode();
                    state = 3;
                } else throw new RouteException("Attribute is not a reference");
            } else if (attr_type == FieldTypes.of(11)) {
                refValue = item.getFieldType(attrIndex).getTypeCode();
                state = 0;
            } else if (attr_type.getName().equals("LinkRefRev")) {
                refValue = attr_type.getFieldType((short)0).getTypeCode();
                state = 1;
            } else throw new RouteException("Attribute is not a reference");
        }
    }

    @Override
    public final boolean advance(GeoCursor tail) throws RouteException {
        GeoCursor head = getDelegate().getCursor();
        switch (state) {
        case 0: { // forward reference to singleton
                DataCursor child;
                // Rows whose reference slot is null are skipped, so one call may use up several
                // delegate rows.
                do {
                    if (!getDelegate().advance(head)) return false;
                    child = head.getTailAt(attrIndex);
                } while (child == null);
                tail.setCursor(child);
            }
            return true;
        case 1: { // backward reference to singleton
                if (!getDelegate().advance(head)) return false;
                DataCursor sibling = head.getSibling(attrIndex);
                tail.setCursor(sibling.getTailAt((short)0));
            }
            return true;
        case 2: // forward reference to array
            // Refills only when the previous array is used up, skipping rows with empty arrays.
            // For example, lengths 0, 0, 3 yield three targets from the third row. If the delegate
            // runs out first, the check below returns false.
            if (cursor.isNull() || cursorPos >= cursor.getLength()) {
                while (true) {
                    if (!getDelegate().advance(head)) break;
                    DataCursor child = head.getSibling(attrIndex);
                    cursor = child;
                    cursorPos = 0;
                    if (child.getLength() > 0) break;
                }
            }
            if (cursor.isNull() || cursorPos >= cursor.getLength())
                return false;
            tail.setCursor(cursor.getChild(cursorPos).getTail());
            cursorPos += 1;
            return true;
        case 3: // backward reference set
            if (cursor.isNull() || cursorPos >= cursor.getLength()) {
                while (true) {
                    if (!getDelegate().advance(head)) break;
                    DataCursor child = head.getSibling(attrIndex);
                    cursor = child;
                    cursorPos = 0;
                    if (child.getLength() > 0) break;
                }
            }
            if (cursor.isNull() || cursorPos >= cursor.getLength())
                return false;
            // Each element is a wrapper, and its first member holds the target.
            tail.setCursor(cursor.getChild(cursorPos).getTailAt((short)0));
            cursorPos += 1;
            return true;
        default:
            return false;
        }
    }

    @Override
    public final TypeDescriptor getCurrentItem() {
        return getDataset().getItem((short)refValue);
    }
}
