/*
 * Toggles a PridatraSlidingDrawer on click, animated when the drawer has animation enabled, and
 * ignores clicks while the drawer is locked; the byte constructor discards its argument.
 */
package se.pridatra.android.client.widget;

import android.view.View;

final class DrawerClickListener implements View.OnClickListener {

	final PridatraSlidingDrawer drawer;

	DrawerClickListener(final PridatraSlidingDrawer drawer) {
		super();
		this.drawer = drawer;
	}

	DrawerClickListener(final PridatraSlidingDrawer drawer, final byte b) {
		this(drawer);
	}

	@Override
	public final void onClick(View view) {
		if (!drawer.locked) {
			if (drawer.animateEnabled) {
				drawer.toggleAnimated();
				return;
			}
			drawer.toggle();
		}
	}

}
