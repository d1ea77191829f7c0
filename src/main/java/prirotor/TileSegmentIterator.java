/*
 * Yields the segments of each tile whose source record count falls within a given range. loadTiles
 * sizes a counter table per tile from that tile's record for the delegate's item type code. It
 * then runs the delegate to its end, adding one per row to the counter of that row's tile and
 * segment. advance walks tiles and segments in order and skips tiles with no matching record. It
 * also skips segments whose count lies outside [minCount, maxCount] and points the result cursor
 * at each accepted segment.
 */
package prirotor;

import prirotor.config.ObjectList;

public final class TileSegmentIterator extends DelegatingNode {
    // parameters supplied from ctor
    private final short minCount, maxCount;
    
    private ObjectList /*RegionNode*/ tiles;
    private RegionNode currentTile;
    private ValueStore currentTileParts;
    private int partIndex, tileIndex;
    private ValueStore currentPart;
    private short level;
    /**
     * Counts are stored as ints, wide enough for the record count of any segment.
     */
    private int[][] tileData; // per tile, the record count of each segment
    
    public TileSegmentIterator(DatasetIterator source, int minPcs, int maxPcs) throws RouteException {
        super(source);
        minCount = (short)minPcs;
        // Counts above Short.MAX_VALUE are clamped, so 40000 becomes 32767.
        maxCount = maxPcs <= Short.MAX_VALUE ? (short)maxPcs : Short.MAX_VALUE;
        tileIndex = partIndex = 0; currentPart = null; level = 0;
        loadTiles();
    }
    
    @Override
    public final void resetAll() throws RouteException {
        super.resetAll();
        loadTiles();
    }
    
    private void loadTiles() throws RouteException {
        tiles = getConstants();
        if (tiles != null) {
            tileIndex = partIndex = 0;
            level = getDelegate().getCurrentItem().getTypeCode();
            tileData = new int[tiles.size()][];
            for (int i = 0; i < tiles.size(); ++i) {
                ValueStore tileParts = ((RegionNode)tiles.get(i)).findRecordByType(level);
                if (tileParts != null)
                    tileData[i] = new int[tileParts.countFirst()];
                else
                    tileData[i] = null;
            }
            // record counts per segment for each tile
            GeoCursor curs = getDelegate().getCursor();
            int tix = 0;
            while (getDelegate().advance(curs)) {
                RegionNode tile = (RegionNode)curs.getStrings();
                // assume sequential tile order while possible; otherwise find tile index by raw search
                if ((RegionNode)tiles.get(tix) != tile) {
                    for (tix = 0; tix < tiles.size(); ++tix)
                        if ((RegionNode)tiles.get(tix) == tile)
                            break;
                    if (tix == tiles.size())
                        throw new Error("Tile not found");
                }
                // The key index is lowered by one to give the segment slot in the tile's counter
                // array.
                int segnum = Cluster.indexOfKey(curs.getLong()) - 1;
                tileData[tix][segnum] += 1;
            }
            advanceTile();
        }
    }
    
    /**
     * Moves tileIndex forward from its current value to the first tile with a record for level. If
     * none remains, tileIndex ends at tiles.size() and currentTile keeps its old value.
     */
    private void advanceTile() {
        while (tileIndex < tiles.size()) {
            currentPart = ((RegionNode)tiles.get(tileIndex)).findRecordByType(level);
            if (currentPart != null) break;
            ++tileIndex;
        }
        if (tileIndex < tiles.size()) {
            // remember the current tile and its parts
            currentTile = (RegionNode)tiles.get(tileIndex);
            currentTileParts = currentPart;
        }
    }
    
    @Override
    public final boolean advance(GeoCursor result) {
        boolean advanced = false;
        while (tileIndex < tiles.size()) {
            // Once the current tile's segments are used up, the next qualifying tile is found and
            // the scan restarts at segment 0.
            if (partIndex >= currentPart.countFirst()) {
                ++tileIndex;
                advanceTile();
                partIndex = 0;
            } else if (tileData[tileIndex][partIndex] >= minCount && tileData[tileIndex][partIndex] <= maxCount) {
                result.assign(currentTileParts, currentTile, (short)0, partIndex, (short)0, null);
                ++partIndex;
                advanced = true;
                break;
            } else
                ++partIndex;
        }
        return advanced;
    }
    
    @Override
    public final void reset() {
        tileIndex = partIndex = 0;
        advanceTile();
    }
}
