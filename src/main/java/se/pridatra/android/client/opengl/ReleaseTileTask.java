package se.pridatra.android.client.opengl;

import java.util.concurrent.Callable;

import se.pridatra.android.client.opengl.objects.LabelObject;

/**
 * Releases a tile and drops it from the tile cache.
 */
final class ReleaseTileTask implements Callable<Object> {
    final NavigationGLEngine engine;
    final LabelObject tile;
    final String tileKey;

    ReleaseTileTask(NavigationGLEngine engine, LabelObject tile, String tileKey) {
        this.engine = engine;
        this.tile = tile;
        this.tileKey = tileKey;
    }

    @Override
    public final Object call() {
        // Releases the tile's resource, removes the object from the new tiles node and drops its
        // cache key.
        this.engine.animator.remove(this.tile.getAnchor());
        this.engine.newTilesNode.removeChild(this.tile);
        this.engine.tileCache.remove(this.tileKey);
        return null;
    }
}
