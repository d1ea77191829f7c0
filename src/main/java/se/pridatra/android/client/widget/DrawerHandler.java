/*
 * Calls the drawer's doAnimation when a message whose what is 1000 reaches this handler's looper;
 * all other messages are ignored.
 */
package se.pridatra.android.client.widget;

import android.os.Handler;
import android.os.Message;

final class DrawerHandler extends Handler {
	DrawerHandler(final PridatraSlidingDrawer drawer) {
		super();
		this.drawer = drawer;
	}

	DrawerHandler(final PridatraSlidingDrawer drawer, final byte b) {
		this(drawer);
	}

	final PridatraSlidingDrawer drawer;

	@Override
	public final void handleMessage(Message msg) {
		switch (msg.what) {
			case 1000:
				drawer.doAnimation();
				break;
			default:
				break;
		}
	}

}
