/*
 * Transfers every child of the new tiles node to the old tiles node.
 */
package se.pridatra.android.client.opengl;

import java.util.concurrent.Callable;

import se.pridatra.android.client.opengl.objects.MapObjectBase;

/**
 * Moves all new tiles to the old tiles node.
 */
final class MoveNewTilesTask implements Callable<Object> {
    final NavigationGLEngine engine;

    MoveNewTilesTask(NavigationGLEngine engine) {
        this.engine = engine;
    }

    @Override
    public final Object call() {
        int N = this.engine.newTilesNode.getChildCount();
        MapObjectBase tile;
        if (N > 0) {
            for (int i = 0; i < N; i++) {
                // Index 0 is taken each time because removal shifts the rest down; N is fixed
                // first, so with 3 children index 0 is removed three times.
                tile = (MapObjectBase) this.engine.newTilesNode.removeChild(this.engine.newTilesNode.getChildAt(0));
                this.engine.oldTilesNode.addChild(tile);
            }
        }
        return null;
    }
}
