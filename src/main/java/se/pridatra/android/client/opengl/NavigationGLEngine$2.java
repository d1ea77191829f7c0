package se.pridatra.android.client.opengl;

import se.pridatra.model.Place;

/**
 * Shows a place on the map.
 */
final class NavigationGLEngine$2 implements Runnable {
    final NavigationGLEngine engine;
    final Place place;

    NavigationGLEngine$2(NavigationGLEngine engine, Place place) {
        this.engine = engine;
        this.place = place;
    }

    @Override
    public final void run() {
        // Shows the given place.
        this.engine.showPlace(this.place);
    }
}
