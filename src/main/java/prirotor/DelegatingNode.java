package prirotor;

import prirotor.config.ObjectList;

/**
 * Abstract base class: delegating iterator.
 * Provides delegation support for DatasetIterator.
 */
public abstract class DelegatingNode extends DatasetIterator {
    private DatasetIterator delegate;

    protected DelegatingNode(final DatasetIterator delegate) {
        this.delegate = delegate;
    }

    @Override
    public void reset() {
        delegate.reset();
    }
    @Override
    public TypeDescriptor getCurrentItem() {
        return delegate.getCurrentItem();
    }

    @Override
    public final int getLevel() {
        return delegate.getLevel();
    }

    @Override
    public final boolean hasMore() {
        return delegate.hasMore();
    }

    @Override
    public final GeoDataset getDataset() {
        return delegate.getDataset();
    }
    @Override
    public final boolean canSkip() {
        // Every delegating node reports that it can be skipped, whatever its delegate says.
        return true;
    }
    public final DatasetIterator getDelegate() {
        return delegate;
    }

    public final void setDelegate(final DatasetIterator delegate) {
        this.delegate = delegate;
    }

    /**
     * Resets whole list of dataset iterators.
     * In fact, resets the leading iterator.
     */
    public void resetAll() throws RouteException {
        // This recurses along the delegate chain, so only the innermost non-delegating iterator is
        // actually reset.
        if (delegate != null) {
            if (delegate instanceof DelegatingNode) {
                ((DelegatingNode) delegate).resetAll();
            } else {
                delegate.reset();
            }
        }
    }

    /**
     * Gets current cursor from the delegate.
     */
    @Override
    public final GeoCursor getCursor() {
        return delegate.getCursor();
    }

    /**
     * Gets the root of this subtree.
     * Returns the delegate of the innermost delegating node, which is the
     * first delegate in the chain that is not itself a <code>DelegatingNode</code>.
     */
    protected final DatasetIterator getRoot() {
        DelegatingNode iter = this;
        // A cycle of delegating nodes would make this loop forever.
        while (iter.delegate instanceof DelegatingNode) {
            iter = (DelegatingNode) iter.delegate;
        }
        return iter.delegate;
    }

    /**
     * Obtains constants.
     * Obtains the constant table of the leading <code>ConstantSource</code>
     * iterator, or returns <code>null</code> if there is no root iterator.
     */
     final ObjectList getConstants() {
         // This cast throws ClassCastException when the root is not a ConstantSource; null is
         // returned only when the root is null.
         final ConstantSource cSource = (ConstantSource) getRoot();
         return cSource == null ? null : cSource.getItems();
    }
}
