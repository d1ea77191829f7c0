package prirotor;

import prirotor.config.ObjectList;

/**
 * The iterator a dataset query returns: it walks the rows of every record of the queried class
 * (or a subclass) in the clusters the query found, in the order the query sorted them. The query
 * box and load mode only chose those clusters; rows are not filtered by them again.
 */
final class ConstantSource extends DatasetIterator {
    private final ObjectList items;
    private final short typeCode;
    private final int level;
    private final GeoDataset dataset;
    private final boolean complete;
    private int itemIndex;
    private int recordIndex;
    private int row;

    ConstantSource(final ObjectList items, final short typeCode, final int level, final GeoDataset dataset,
                   final int[] min, final int[] max, final boolean complete, final boolean lazyLoad) {
        this.items = items;
        this.typeCode = typeCode;
        this.level = level;
        this.dataset = dataset;
        this.complete = complete;
        reset();
    }

    /**
     * Moves c to the next row; false when every row of every cluster has been visited.
     */
    @Override
    public final boolean advance(final GeoCursor c) {
        while (itemIndex < items.size()) {
            final Cluster cluster = (Cluster) items.get(itemIndex);
            final ValueStore[] records = cluster.records;
            while (recordIndex < records.length) {
                final ValueStore store = records[recordIndex];
                if (store.getSchema() != null && store.getSchema().isSubtypeOf(typeCode)
                        && store.size() > 0 && store.getValue(0) != null && row < store.countFirst()) {
                    c.assign(store, cluster, (short) 0, row, (short) 0, null);
                    row++;
                    return true;
                }
                recordIndex++;
                row = 0;
            }
            itemIndex++;
            recordIndex = 0;
            row = 0;
        }
        return false;
    }

    @Override
    public final void reset() {
        itemIndex = 0;
        recordIndex = 0;
        row = 0;
    }

    @Override
    public final TypeDescriptor getCurrentItem() {
        return dataset.getItem(typeCode);
    }

    @Override
    public final int getLevel() {
        return level;
    }

    /**
     * True when every cluster the query needed was loaded (or loading was not waited for).
     */
    @Override
    public final boolean hasMore() {
        return complete;
    }

    @Override
    public final GeoDataset getDataset() {
        return dataset;
    }

    @Override
    public final GeoCursor getCursor() {
        return dataset.createCursor();
    }

    /**
     * The clusters found by the query.
     */
    final ObjectList getItems() {
        return items;
    }
}
