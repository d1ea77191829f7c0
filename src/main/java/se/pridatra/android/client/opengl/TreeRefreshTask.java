/*
 * Callable that redraws the engine's node tree from rootNode, then schedules a route refresh; it
 * returns null.
 */
package se.pridatra.android.client.opengl;

import java.util.concurrent.Callable;

final class TreeRefreshTask implements Callable
{

    TreeRefreshTask(NavigationGLEngine engine)
    {
        this.engine = engine;
    }

    @Override
    public final Object call()
    {
        engine.drawNodeTree(engine.rootNode);
        engine.scheduleRouteRefresh();
        return null;
    }

    final NavigationGLEngine engine;
}
