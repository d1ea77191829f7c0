/*
 * A node in a tree of region tiles, holding its box as a lower corner (rangeX) and an upper corner
 * (rangeY), a tile level, and the subtile table (levelData) giving each child slot's level and
 * bounds rows. Loading fills these: onRecordReady reads dataset info into the root's box and the
 * loader's configuration, onLoaded picks up the subtile table, and createChild derives each
 * child's level and box from it. Queries walk the loaded tree under the loader's lock: visit
 * collects unloaded children touching a box and requests them, and sortAndScore lists loaded nodes
 * with data, scores how much is present and orders them by level.
 */
package prirotor;

import prirotor.config.ObjectList;

class RegionNode extends Cluster
{
    private ValueStore levelData;
    private int tileLevel;
    protected int[] rangeX;
    protected int[] rangeY;
    
    RegionNode(final GeoDataset geoDataset, final RegionNode regionNode, final short n) {
        super(geoDataset, regionNode, n);
        // These are defaults from the dataset; onRecordReady and createChild overwrite them.
        this.tileLevel = geoDataset.getLevelCount();
        this.rangeX = new int[geoDataset.getSampleCount()];
        this.rangeY = new int[geoDataset.getSampleCount()];
    }
    
    static RegionNode create(final GeoDataset geoDataset) {
        return new RegionNode(geoDataset, null, (short)0);
    }
    
    @Override
    void onRecordReady(final int n) throws RouteException {
        final short typeCode = this.records[n].getSchema().getTypeCode();
        // Remote datasets send their info as one flat int array, which must hold at least 5
        // values.
        if (typeCode == this.getLoader().datasetInfoItemId && this.getLoader().isRemote()) {
            final ValueStore valueStore = this.records[n];
            final int[] array = (int[])valueStore.getValue(0);
            if (valueStore.countFirst() < 5) {
                throw new RouteException("Data format error, missing dataset info items.");
            }
            final RegionNode regionNode = (RegionNode)this.getLoader().getRoot();
            // The flat array alternates axes: [minX, minY, maxX, maxY], so rangeX holds index 0
            // and 1 and rangeY holds index 2 and 3.
            regionNode.rangeX[0] = array[0];
            regionNode.rangeX[1] = array[1];
            regionNode.rangeY[0] = array[2];
            regionNode.rangeY[1] = array[3];
            new StringBuilder().append(array[4]).toString();
            final int[] numerators = new int[2];
            final int[] denominators = new int[2];
            // Resolution fractions are present only with 9 or more values, a 10th value is the
            // dataset version (else 0), and only then is the loader configured, for 2 dimensions
            // at level 0.
            if (valueStore.countFirst() >= 9) {
                numerators[0] = array[5];
                numerators[1] = array[6];
                denominators[0] = array[7];
                denominators[1] = array[8];
                final int datasetVersion = (valueStore.countFirst() > 9) ? array[9] : 0;
                this.getLoader().configure(2, 0, numerators, denominators, "", datasetVersion);
            }
            // The record is released once its values are copied out.
            valueStore.release();
        }
        else if (typeCode == this.getLoader().datasetInfoId) {
            final ValueStore infoRecord = this.records[n];
            final TypeDescriptor typeDescriptor = this.getLoader().getItem(this.getLoader().datasetInfoId);
            this.tileLevel = infoRecord.newCursor(1, typeDescriptor.indexOf("rootLevel"), this).getShort();
            final short dimension = infoRecord.newCursor(1, typeDescriptor.indexOf("dimension"), this).getShort();
            // This node's box arrays are resized to the dimension, while the bounds read below go
            // to the root.
            this.rangeX = new int[dimension];
            this.rangeY = new int[dimension];
            final DataCursor numeratorCursor = infoRecord.newCursor(1, typeDescriptor.indexOf("resolutionNumerator"), this);
            final DataCursor denominatorCursor = infoRecord.newCursor(1, typeDescriptor.indexOf("resolutionDenominator"), this);
            final int[] numerators = new int[dimension];
            final int[] denominators = new int[dimension];
            for (int i = 0; i < dimension; ++i) {
                numerators[i] = numeratorCursor.getIntAt((short)i);
                denominators[i] = denominatorCursor.getIntAt((short)i);
            }
            final String longName = infoRecord.newCursor(1, typeDescriptor.indexOf("longName"), this).getString();
            final short index = typeDescriptor.indexOf("classMaxLevels");
            int datasetVersion = 0;
            // Properties and bounds exist only in longer schemas, detected by descriptor size past
            // classMaxLevels and past properties.
            if (typeDescriptor.size() > index + 3) {
                final short propertiesIndex = typeDescriptor.indexOf("properties");
                final DataCursor properties = infoRecord.newCursor(1, propertiesIndex, this);
                if (properties.isBound()) {
                    for (int length = properties.getLength(), j = 0; j < length; ++j) {
                        final DataCursor property = properties.getChild(j);
                        final String stringAt = property.getStringAt(property.getType().indexOf("name"));
                        if (stringAt.equals("date")) {
                            property.getStringAt(property.getType().indexOf("value"));
                        }
                        else if (stringAt.equals("_dsver_")) {
                            // A _dsver_ property sets the version; Integer.parseInt throws
                            // NumberFormatException on a non-numeric value.
                            datasetVersion = Integer.parseInt(property.getStringAt(property.getType().indexOf("value")));
                        }
                    }
                }
                if (typeDescriptor.size() > propertiesIndex + 5) {
                    final DataCursor bounds = infoRecord.newCursor(1, typeDescriptor.indexOf("bounds"), this);
                    final int[] boundsValues = (int[])bounds.getValue();
                    final int start = bounds.getStart();
                    final int boundsLength = bounds.getLength();
                    final RegionNode root = (RegionNode)this.getLoader().getRoot();
                    // Bounds hold all lower-corner axes, then all upper-corner axes, so rangeY
                    // starts halfway: with 4 values it reads start + 2 and start + 3.
                    root.rangeX[0] = boundsValues[start + 0];
                    root.rangeX[1] = boundsValues[start + 1];
                    root.rangeY[0] = boundsValues[boundsLength / 2 + start + 0];
                    root.rangeY[1] = boundsValues[start + boundsLength / 2 + 1];
                }
            }
            this.getLoader().configure(dimension, this.tileLevel, numerators, denominators, longName, datasetVersion);
            // Every item type first gets the loader's max level, and the classMaxLevels loop then
            // overrides the listed classes, so this order matters.
            for (int k = 0; k < this.getLoader().itemTable.size(); ++k) {
                ((TypeDescriptor)this.getLoader().itemTable.get(k)).setOffset((short)this.getLoader().getMaxLevel());
            }
            final DataCursor classMaxLevels = infoRecord.newCursor(1, index, this);
            for (int l = 0; l < classMaxLevels.getLength(); ++l) {
                final DataCursor classEntry = classMaxLevels.getChild(l);
                this.getLoader().getItem(classEntry.getByName("classId").getShort()).setOffset((short)classEntry.getByName("maxLevel").getByte());
            }
            infoRecord.release();
        }
    }
    
    @Override
    void onLoaded() {
        this.levelData = this.findRecordByType(this.getLoader().subtileInfoId);
        // A remote node still at level 0 gets 99 when it has children, so tests such as tileLevel
        // > level treat it as deeper.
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
     * Column 1 of row n + 1 names a bounds row whose columns 2 and 3 give the child's upper
     * corner; readParentRange reads the row before it for the lower corner, as intersects does.
     * Only two axes are filled.
     */
    protected final void readChildRange(final int n, final int[] array) {
        final int boundsRow = this.levelData.getInt(n + 1, (short)1);
        array[0] = this.levelData.getInt(boundsRow, (short)2);
        array[1] = this.levelData.getInt(boundsRow, (short)3);
    }
    
    protected final void readParentRange(final int n, final int[] array) {
        final int boundsRow = this.levelData.getInt(n + 1, (short)1);
        array[0] = this.levelData.getInt(boundsRow - 1, (short)2);
        array[1] = this.levelData.getInt(boundsRow - 1, (short)3);
    }
    
    private int readLevelOf(final int n) {
        return this.levelData.getByte(n + 1);
    }
    
    /**
     * A subtile table needs more than 4 entries to supply per-child levels; without one, children
     * inherit this node's level.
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
     * Adds a NodeKey for each unloaded child slot that intersects the box and, with a table, has a
     * level at or above the requested one; it then recurses into loaded matching children while
     * level is below this node's level (below level - 1 without a table). Returns true only if
     * nothing was added here or below.
     */
    private boolean collectLeaves(final int level, final int[] min, final int[] max, final ObjectList list) {
        boolean complete = true;
        if (this.tileLevel > level) {
            final boolean noTable = !this.hasTable();
            complete = true;
            for (int i = 0; i < this.childCount(); ++i) {
                if (this.childAt((short)i) == null && (noTable || this.readLevelOf(i) >= level) && this.intersects(min, max, i)) {
                    list.add(new NodeKey(this, this.getClassId(i), this.getTypeId(i), (short)i));
                    complete = false;
                }
            }
            if (level < (noTable ? this.tileLevel - 1 : this.tileLevel)) {
                for (int j = 0; j < this.childCount(); ++j) {
                    // Column 0 of row j + 1 is the 1-based slot of child j.
                    final short childSlot = (short)(this.levelData.getInt(j + 1, (short)0) - 1);
                    if ((noTable || this.readLevelOf(j) >= level) && this.childAt(childSlot) != null && this.intersects(min, max, j) && !((RegionNode)this.childAt(childSlot)).collectLeaves(level, min, max, list)) {
                        complete = false;
                    }
                }
            }
        }
        return complete;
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
     * Fills the list with nodes that hold data and stores in score[0] the loaded share in
     * percent; nodes above the requested level add nothing.
     */
    protected void sortAndScore(final ObjectList list, final int level, final int[] min, final int[] max, final int detailLevel, final ClusterCache clusterCache, final int[] score) {
        if (level > this.tileLevel) {
            return;
        }
        synchronized (this.getLoader()) {
            this.getLoader().getTileLoader().attach(this.getLoader());
            score[0] = 100;
            final int countCells = this.countCells(list, level, min, max, clusterCache);
            // The score is the listed nodes' share of listed plus missing cells, e.g. 3 listed and
            // 1 missing give 300 / 4 = 75, and 100 when nothing is missing.
            score[0] = ((countCells == 0) ? 100 : (list.size() * 100 / (countCells + list.size())));
        }
        if (list.size() > 1) {
            final int size = list.size();
            int highest = 0;
            int lowest = 31;
            // Levels of 31 or more, such as 99 from onLoaded, count toward lowest but never toward
            // highest.
            for (int i = 0; i < size; ++i) {
                final int nodeLevel = ((RegionNode)list.get(i)).tileLevel;
                if (nodeLevel < 31 && nodeLevel > highest) {
                    highest = nodeLevel;
                }
                if (nodeLevel < lowest) {
                    lowest = nodeLevel;
                }
            }
            // Move entries forward level by level, lowest level first.
            if (highest > lowest) {
                // E.g. levels [5, 3, 5, 4] become [3, 4, 5, 5]; swapping can change the order
                // within a level, and nodes above highest end up last.
                int filled = 0;
                for (int j = lowest; j <= highest; ++j) {
                    for (int k = filled, listSize = list.size(); k < listSize; ++k) {
                        if (((RegionNode)list.get(k)).tileLevel == j) {
                            final Object value = list.get(filled);
                            list.set(filled, list.get(k));
                            list.set(k, value);
                            ++filled;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Adds this node to list if any record has a type code at or above the loader's next item id,
     * and returns the cells missing below it within the box: loaded intersecting children add
     * their own count, unloaded ones add 1 << (tileLevel - 1 - level), e.g. 4 for tileLevel 5 and
     * level 2.
     */
    private int countCells(final ObjectList list, final int level, final int[] min, final int[] max, final ClusterCache clusterCache) {
        final int tileLevel = this.tileLevel;
        int missing = 0;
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
        if (tileLevel > level) {
            final short childCount = this.childCount();
            for (int child = 0; child < childCount; ++child) {
                final RegionNode regionNode = (RegionNode)this.childAt((short)(this.levelData.getInt(child + 1, (short)0) - 1));
                if (this.intersects(min, max, child)) {
                    if (regionNode != null) {
                        missing += regionNode.countCells(list, level, min, max, clusterCache);
                    }
                    else {
                        // A missing child counts every cell below it.
                        missing += 1 << tileLevel - 1 - level;
                    }
                }
            }
        }
        // Each visited node is touched in the cache and keeps the handle it returns.
        this.cacheNode = clusterCache.touch(this.cacheNode);
        return missing;
    }
    
    /**
     * Returns true when no child within the box and level was missing; the missing slots go to the
     * tile loader inside the same locked block.
     */
    protected final boolean visit(final int level, final int[] min, final int[] max, final IterationState iterationState) {
        final ObjectList list = new ObjectList();
        synchronized (this.getLoader()) {
            this.getLoader().getTileLoader().attach(this.getLoader());
            final boolean collectLeaves = this.collectLeaves(level, min, max, list);
            this.getLoader().getTileLoader().requestTiles(list, level, min, max, iterationState);
            return collectLeaves;
        }
    }
    
    @Override
    Cluster createChild(final short n) {
        final RegionNode regionNode = new RegionNode(this.getLoader(), this, n);
        regionNode.level = this.getClassId(n);
        // A child of the same class as this node takes offset and stride from getRange(n).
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
        // The child's lower corner goes into rangeX and its upper corner into rangeY.
        this.readParentRange(n, rangeX);
        this.readChildRange(n, rangeY);
        return regionNode;
    }
    
    /**
     * Tests only the first two axes, with child lower edges inclusive and upper edges exclusive
     * against the box: a child spanning x 10 to 20 meets a box from 0 to 10 but not one from 20 to
     * 30.
     */
    protected final boolean intersects(final int[] min, final int[] max, final int n) {
        final int boundsRow = this.levelData.getInt(n + 1, (short)1);
        final int minX = this.levelData.getInt(boundsRow - 1, (short)2);
        final int minY = this.levelData.getInt(boundsRow - 1, (short)3);
        final int maxX = this.levelData.getInt(boundsRow, (short)2);
        final int maxY = this.levelData.getInt(boundsRow, (short)3);
        return minX <= max[0] && maxX > min[0] && minY <= max[1] && maxY > min[1];
    }
}
