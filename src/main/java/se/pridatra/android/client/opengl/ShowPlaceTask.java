/*
 * Calls the engine's showPlace with the place given at construction whenever it is run.
 */
package se.pridatra.android.client.opengl;

import se.pridatra.model.Place;

/**
 * Shows a place on the map.
 */
final class ShowPlaceTask implements Runnable {
    final NavigationGLEngine engine;
    final Place place;

    ShowPlaceTask(NavigationGLEngine engine, Place place) {
        this.engine = engine;
        this.place = place;
    }

    @Override
    public final void run() {
        this.engine.showPlace(this.place);
    }
}
