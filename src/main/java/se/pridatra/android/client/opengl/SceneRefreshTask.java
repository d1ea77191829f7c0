/*
 * Draws the node tree from the engine's root node and then asks the engine to schedule a route
 * refresh.
 */
package se.pridatra.android.client.opengl;

import java.util.concurrent.Callable;

/**
 * Redraws the scene from the root node.
 */
final class SceneRefreshTask implements Callable {
    final NavigationGLEngine engine;

    SceneRefreshTask(NavigationGLEngine engine) {
        this.engine = engine;
    }

    @Override
    public final Object call() {
        this.engine.drawNodeTree(this.engine.rootNode);
        this.engine.scheduleRouteRefresh();
        return null;
    }
}
