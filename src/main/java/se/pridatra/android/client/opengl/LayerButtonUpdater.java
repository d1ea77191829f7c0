/*
 * Shows the map layer button in every engine mode except 6, where it is hidden; because it changes
 * a view, it must run on the UI thread.
 */
package se.pridatra.android.client.opengl;

import android.app.Activity;
import android.view.View;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

final class LayerButtonUpdater implements Runnable {
    final NavigationGLEngine engine;

    LayerButtonUpdater(NavigationGLEngine engine) {
        this.engine = engine;
    }

    @Override
    public final void run() {
        final View layers = ((Activity) GLEngine.context).findViewById(R.id.map_layer_button);
        if (this.engine.mode != 6) {
            layers.setVisibility(View.VISIBLE);
        } else {
            layers.setVisibility(View.GONE);
        }
    }
}
