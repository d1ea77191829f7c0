/*
 * Removes from the old tiles node each tile whose key is no longer in the engine's tile cache,
 * also dropping its anchor from the animator. When debug logging is on, it then logs both node
 * sizes and native heap use.
 */
package se.pridatra.android.client.opengl;

import android.os.Debug;
import android.util.Log;

import java.util.concurrent.Callable;

import se.pridatra.android.client.debug.AppConfig;
import se.pridatra.android.client.opengl.objects.LabelObject;

/**
 * Releases old tiles that are no longer in use.
 */
final class ReleaseOldTilesTask implements Callable<Object> {
    final NavigationGLEngine engine;

    ReleaseOldTilesTask(NavigationGLEngine engine) {
        this.engine = engine;
    }

    @Override
    public final Object call() {
        int limit = this.engine.oldTilesNode.getChildCount();
        for (int i = 0; i < limit; i++) {
            LabelObject tile = (LabelObject) this.engine.oldTilesNode.getChildren().get(i);
            // The cache key is the tile name with the "MapTile" prefix cut off, so a tile named
            // "MapTile12" is looked up as "12".
            String key = tile.getName().substring("MapTile".length());
            if (this.engine.tileCache.get(key) == null) {
                this.engine.animator.remove(tile.getAnchor());
                this.engine.oldTilesNode.removeChild(tile);

                // The list shrank, so step back and shorten the limit
                i--;
                limit--;
            }
        }
        if (AppConfig.debugLogging) {
            Log.d("NavigationGLEgine", "Tiles attached " + this.engine.oldTilesNode.getChildCount() + " new tiles " + this.engine.newTilesNode.getChildCount() + " memory usage " + Debug.getNativeHeapAllocatedSize());
        }
        return null;
    }
}
