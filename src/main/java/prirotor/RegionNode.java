package prirotor;

import prirotor.config.ObjectList;

/**
 * Tree node of a region dataset; the root also receives the dataset-wide bounds and level count
 * read from the dataset info records.
 */
class RegionNode extends Cluster
{
    private ValueStore levelData;
    private int tileLevel;
    protected int[] rangeX;
    protected int[] rangeY;
    
    /**
     * Range arrays start with one slot per sample of the dataset; the dataset info record may
     * replace them with arrays sized by its dimension.
     */
    RegionNode(final GeoDataset geoDataset, final RegionNode regionNode, final short n) {
        super(geoDataset, regionNode, n);
        this.tileLevel = geoDataset.getLevelCount();
        this.rangeX = new int[geoDataset.getSampleCount()];
        this.rangeY = new int[geoDataset.getSampleCount()];
    }
    
    static RegionNode create(final GeoDataset geoDataset) {
        return new RegionNode(geoDataset, null, (short)0);
    }
    
    @Override
    void onRecordReady(final int n) throws RouteException {
        // Remote datasets send a compact info record as a flat int array; otherwise the typed
        // dataset info record is read field by field.
        final short typeCode = this.records[n].getSchema().getTypeCode();
        if (typeCode == this.getLoader().datasetInfoItemId && this.getLoader().isRemote()) {
            final ValueStore valueStore = this.records[n];
            final int[] array = (int[])valueStore.getValue(0);
            // At least five values are required: four bounds plus one more; fewer values abort
            // loading.
            if (valueStore.countFirst() < 5) {
                throw new RouteException("Data format error, missing dataset info items.");
            }
            // Bounds always go to the root, whichever node received the record.
            final RegionNode regionNode = (RegionNode)this.getLoader().getRoot();
            // The flat array alternates axes: [minX, minY, maxX, maxY], so rangeX holds index 0
            // and 1 and rangeY holds index 2 and 3.
            regionNode.rangeX[0] = array[0];
            regionNode.rangeX[1] = array[1];
            regionNode.rangeY[0] = array[2];
            regionNode.rangeY[1] = array[3];
            new StringBuilder().append(array[4]).toString();
            final int[] array2 = new int[2];
            final int[] array3 = new int[2];
            // Resolution pairs are present only with nine or more values; a tenth value, when
            // present, is passed on as the last configure argument, otherwise 0.
            if (valueStore.countFirst() >= 9) {
                array2[0] = array[5];
                array2[1] = array[6];
                array3[0] = array[7];
                array3[1] = array[8];
                final int n2 = (valueStore.countFirst() > 9) ? array[9] : 0;
                this.getLoader().configure(2, 0, array2, array3, "", n2);
            }
            valueStore.release();
        }
        else if (typeCode == this.getLoader().datasetInfoId) {
            final ValueStore valueStore2 = this.records[n];
            final TypeDescriptor typeDescriptor = this.getLoader().getItem(this.getLoader().datasetInfoId);
            // rootLevel sets how deep this tree goes; dimension sizes both range arrays and the
            // resolution arrays.
            this.tileLevel = valueStore2.newCursor(1, typeDescriptor.indexOf("rootLevel"), this).getShort();
            final short short1 = valueStore2.newCursor(1, typeDescriptor.indexOf("dimension"), this).getShort();
            this.rangeX = new int[short1];
            this.rangeY = new int[short1];
            final DataCursor child = valueStore2.newCursor(1, typeDescriptor.indexOf("resolutionNumerator"), this);
            final DataCursor child2 = valueStore2.newCursor(1, typeDescriptor.indexOf("resolutionDenominator"), this);
            final int[] array4 = new int[short1];
            final int[] array5 = new int[short1];
            for (int i = 0; i < short1; ++i) {
                array4[i] = child.getIntAt((short)i);
                array5[i] = child2.getIntAt((short)i);
            }
            final String string = valueStore2.newCursor(1, typeDescriptor.indexOf("longName"), this).getString();
            final short index = typeDescriptor.indexOf("classMaxLevels");
            int int1 = 0;
            // Fields after classMaxLevels are optional; they are read only when the type
            // descriptor is long enough to contain them.
            if (typeDescriptor.size() > index + 3) {
                final short index2 = typeDescriptor.indexOf("properties");
                final DataCursor child3 = valueStore2.newCursor(1, index2, this);
                if (child3.isBound()) {
                    for (int length = child3.getLength(), j = 0; j < length; ++j) {
                        final DataCursor child4 = child3.getChild(j);
                        final String stringAt = child4.getStringAt(child4.getType().indexOf("name"));
                        if (stringAt.equals("date")) {
                            child4.getStringAt(child4.getType().indexOf("value"));
                        }
                        else if (stringAt.equals("_dsver_")) {
                            // Only the "_dsver_" property is kept; a value that is not a decimal
                            // integer makes parseInt throw.
                            int1 = Integer.parseInt(child4.getStringAt(child4.getType().indexOf("value")));
                        }
                    }
                }
                // The bounds field is a single array of mins followed by maxes; with a length of
                // 4, index start+0 and +1 fill rangeX and start+2 and +3 fill rangeY.
                if (typeDescriptor.size() > index2 + 5) {
                    final DataCursor child5 = valueStore2.newCursor(1, typeDescriptor.indexOf("bounds"), this);
                    final int[] array6 = (int[])child5.getValue();
                    final int start = child5.getStart();
                    final int length2 = child5.getLength();
                    final RegionNode regionNode2 = (RegionNode)this.getLoader().getRoot();
                    regionNode2.rangeX[0] = array6[start + 0];
                    regionNode2.rangeX[1] = array6[start + 1];
                    regionNode2.rangeY[0] = array6[length2 / 2 + start + 0];
                    regionNode2.rangeY[1] = array6[start + length2 / 2 + 1];
                }
            }
            // Configure must run before the offsets below, since each item's default offset comes
            // from the loader's maximum level.
            this.getLoader().configure(short1, this.tileLevel, array4, array5, string, int1);
            // Every item first gets the global maximum level; the classMaxLevels entries then
            // override it per class.
            for (int k = 0; k < this.getLoader().itemTable.size(); ++k) {
                ((TypeDescriptor)this.getLoader().itemTable.get(k)).setOffset((short)this.getLoader().getMaxLevel());
            }
            final DataCursor child6 = valueStore2.newCursor(1, index, this);
            for (int l = 0; l < child6.getLength(); ++l) {
                final DataCursor child7 = child6.getChild(l);
                this.getLoader().getItem(child7.getByName("classId").getShort()).setOffset((short)child7.getByName("maxLevel").getByte());
            }
            valueStore2.release();
        }
    }
    
    @Override
    void onLoaded() {
        this.levelData = this.findRecordByType(this.getLoader().subtileInfoId);
        // Remote data with no level count is treated as deep (99) when it has children, or as a
        // leaf level (0) when it has none.
        if (this.getLoader().isRemote() && this.tileLevel == 0) {
            if (this.childCount() > 0) {
                this.tileLevel = 99;
            }
            else {
                this.tileLevel = 0;
            }
        }
    }
    
    /**
     * Row n+1 of the level table points at a bounds row; column 2 and 3 of that row form one
     * corner and the row before gives the other.
     */
    protected final void readChildRange(final int n, final int[] array) {
        final int int1 = this.levelData.getInt(n + 1, (short)1);
        array[0] = this.levelData.getInt(int1, (short)2);
        array[1] = this.levelData.getInt(int1, (short)3);
    }
    
    protected final void readParentRange(final int n, final int[] array) {
        final int int1 = this.levelData.getInt(n + 1, (short)1);
        array[0] = this.levelData.getInt(int1 - 1, (short)2);
        array[1] = this.levelData.getInt(int1 - 1, (short)3);
    }
    
    private int readLevelOf(final int n) {
        return this.levelData.getByte(n + 1);
    }
    
    /**
     * A level table with four or fewer rows is treated as absent; children then inherit this
     * node's level and no per-child level is read.
     */
    private boolean hasTable() {
        return this.levelData != null && this.levelData.size() > 4;
    }
    
    protected final int getDimension() {
        return this.rangeX.length;
    }
    
    protected final int getTileLevel() {
        return this.tileLevel;
    }
    
    protected final void setTileLevel(final int tileLevel) {
        this.tileLevel = tileLevel;
    }
    
    /**
     * Adds children that are not loaded yet, intersect the box and are deep enough; returns true
     * only when nothing below this node needed loading.
     */
    private boolean collectLeaves(final int n, final int[] point, final int[] point2, final ObjectList list) {
        boolean b = true;
        if (this.tileLevel > n) {
            final boolean value = !this.hasTable();
            b = true;
            for (int i = 0; i < this.childCount(); ++i) {
                if (this.childAt((short)i) == null && (value || this.readLevelOf(i) >= n) && this.intersects(point, point2, i)) {
                    list.add(new NodeKey(this, this.getClassId(i), this.getTypeId(i), (short)i));
                    b = false;
                }
            }
            // Without a level table the recursion stops one level earlier, because every child
            // inherits this node's level.
            if (n < (value ? this.tileLevel - 1 : this.tileLevel)) {
                for (int j = 0; j < this.childCount(); ++j) {
                    // The child slot comes from column 0 of the level table, stored one-based.
                    final short n3 = (short)(this.levelData.getInt(j + 1, (short)0) - 1);
                    if ((value || this.readLevelOf(j) >= n) && this.childAt(n3) != null && this.intersects(point, point2, j) && !((RegionNode)this.childAt(n3)).collectLeaves(n, point, point2, list)) {
                        b = false;
                    }
                }
            }
        }
        return b;
    }
    
    protected final int[] getRangeY() {
        return this.rangeY;
    }
    
    protected final int[] getRangeX() {
        return this.rangeX;
    }
    
    protected final ValueStore getLevelData() {
        return this.levelData;
    }
    
    /**
     * Fills the list with nodes that hold data and stores in array3[0] the loaded share in
     * percent; nodes above the requested level add nothing.
     */
    protected void sortAndScore(final ObjectList list, final int n, final int[] array, final int[] array2, final int n2, final ClusterCache clusterCache, final int[] array3) {
        if (n > this.tileLevel) {
            return;
        }
        synchronized (this.getLoader()) {
            this.getLoader().getTileLoader().attach(this.getLoader());
            array3[0] = 100;
            final int countCells = this.countCells(list, n, array, array2, clusterCache);
            // For example, 3 listed nodes and 9 missing cells give 3*100/12 = 25 percent; no
            // missing cells gives 100.
            array3[0] = ((countCells == 0) ? 100 : (list.size() * 100 / (countCells + list.size())));
        }
        if (list.size() > 1) {
            final int size = list.size();
            int n3 = 0;
            // Levels of 31 or more are ignored as the highest level but still count as the lowest.
            int n4 = 31;
            for (int i = 0; i < size; ++i) {
                final int n5 = ((RegionNode)list.get(i)).tileLevel;
                if (n5 < 31 && n5 > n3) {
                    n3 = n5;
                }
                if (n5 < n4) {
                    n4 = n5;
                }
            }
            // Move entries forward level by level, lowest level first.
            if (n3 > n4) {
                int n6 = 0;
                for (int j = n4; j <= n3; ++j) {
                    for (int k = n6, size2 = list.size(); k < size2; ++k) {
                        if (((RegionNode)list.get(k)).tileLevel == j) {
                            final Object value = list.get(n6);
                            list.set(n6, list.get(k));
                            list.set(k, value);
                            ++n6;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Returns the number of cells still missing below this node and lists every node whose records
     * include item types past the loader's known items.
     */
    private int countCells(final ObjectList list, final int n, final int[] array, final int[] array2, final ClusterCache clusterCache) {
        final int tileLevel = this.tileLevel;
        int n2 = 0;
        boolean b = false;
        for (int i = 0; i < this.records.length; ++i) {
            if (this.records[i].getSchema().getTypeCode() >= this.getLoader().getNextItemId()) {
                b = true;
                break;
            }
        }
        if (b) {
            list.add(this);
        }
        if (tileLevel > n) {
            final short childCount = this.childCount();
            for (int n4 = 0; n4 < childCount; ++n4) {
                final RegionNode regionNode = (RegionNode)this.childAt((short)(this.levelData.getInt(n4 + 1, (short)0) - 1));
                if (this.intersects(array, array2, n4)) {
                    if (regionNode != null) {
                        n2 += regionNode.countCells(list, n, array, array2, clusterCache);
                    }
                    else {
                        // A missing child counts every cell below it.
                        n2 += 1 << tileLevel - 1 - n;
                    }
                }
            }
        }
        // The node is touched in the cache on each count so nodes in use are kept.
        this.cacheNode = clusterCache.touch(this.cacheNode);
        return n2;
    }
    
    /**
     * Collection and tile requests run under the loader lock so the tile list and tree cannot
     * change between them.
     */
    protected final boolean visit(final int n, final int[] point, final int[] point2, final IterationState iterationState) {
        final ObjectList list = new ObjectList();
        synchronized (this.getLoader()) {
            this.getLoader().getTileLoader().attach(this.getLoader());
            final boolean collectLeaves = this.collectLeaves(n, point, point2, list);
            this.getLoader().getTileLoader().requestTiles(list, n, point, point2, iterationState);
            return collectLeaves;
        }
    }
    
    @Override
    Cluster createChild(final short n) {
        final RegionNode regionNode = new RegionNode(this.getLoader(), this, n);
        regionNode.level = this.getClassId(n);
        // Offset and stride are copied only when the child is of the same class as this node.
        if (regionNode.level == this.level) {
            final int[] range = this.getRange(n);
            regionNode.offset = range[0];
            regionNode.stride = range[1];
        }
        if (this.hasTable()) {
            regionNode.tileLevel = this.readLevelOf(n);
        }
        else {
            regionNode.tileLevel = this.tileLevel;
        }
        final int[] rangeX = regionNode.rangeX;
        final int[] rangeY = regionNode.rangeY;
        // The child's rangeX receives the lower corner and its rangeY the upper corner read from
        // the level table.
        this.readParentRange(n, rangeX);
        this.readChildRange(n, rangeY);
        return regionNode;
    }
    
    /**
     * Half-open test: the child's lower corner must not exceed the box's upper corner and its
     * upper corner must be greater than the box's lower corner.
     */
    protected final boolean intersects(final int[] array, final int[] array2, final int n) {
        final int int1 = this.levelData.getInt(n + 1, (short)1);
        final int int2 = this.levelData.getInt(int1 - 1, (short)2);
        final int int3 = this.levelData.getInt(int1 - 1, (short)3);
        final int int4 = this.levelData.getInt(int1, (short)2);
        final int int5 = this.levelData.getInt(int1, (short)3);
        return int2 <= array2[0] && int4 > array[0] && int3 <= array2[1] && int5 > array[1];
    }
}
