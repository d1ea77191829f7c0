/*
 * Pairs a map tile with a scale; both are set once in the constructor and only read afterwards.
 */
package se.pridatra.model;

public final class TileRef {
    private MapTile tile;
    private float scale;
    
    public TileRef(MapTile tile, float scale) {
        this.tile = tile;
        this.scale = scale;
    }
    
    public final float getScale() {
        return scale;
    }

    public final MapTile getTile() {
        return tile;
    }
}
