/*
 * Sets the my-position toggle in GLEngine.context's activity to the checked value given at
 * construction; as it touches a view, it belongs on the UI thread.
 */
package se.pridatra.android.client.opengl;

import android.app.Activity;
import android.widget.ToggleButton;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

final class MyPositionToggleSetter implements Runnable {
    final NavigationGLEngine engine;
    final boolean checked;

    MyPositionToggleSetter(NavigationGLEngine engine, boolean checked) {
        this.engine = engine;
        this.checked = checked;
    }

    @Override
    public final void run() {
        final ToggleButton mypos = (ToggleButton) ((Activity) GLEngine.context)
                        .findViewById(R.id.myposition_button);
        mypos.setChecked(this.checked);
    }
}
