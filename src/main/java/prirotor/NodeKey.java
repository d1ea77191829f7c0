/*
 * Key for a node slot requested from a loader: equality and hash use only row, col and the
 * parent's loader, compared by reference, so keys from different parents under one loader match
 * when row and col match. The remaining mutable fields travel with the key and are not part of its
 * identity.
 */
package prirotor;

import java.io.InputStream;

final class NodeKey
{
    final RegionNode parent;
    final int row;
    final int col;
    final short index;
    RegionNode tile;
    int depthTag;
    InputStream stream;
    IterationState sinkA;
    IterationState sinkB;
    
    NodeKey(final RegionNode parent, final int row, final int col, final short index) {
        this.parent = parent;
        this.row = row;
        this.col = col;
        this.index = index;
    }
    
    final boolean sameAs(final NodeKey obj) {
        return this.row == obj.row && this.col == obj.col && this.parent.getLoader() == obj.parent.getLoader();
    }
    
    @Override
    public final boolean equals(final Object obj) {
        return obj instanceof NodeKey && this.sameAs((NodeKey)obj);
    }
    
    @Override
    public final int hashCode() {
        return this.row ^ this.col ^ this.parent.getLoader().hashCode();
    }
}
