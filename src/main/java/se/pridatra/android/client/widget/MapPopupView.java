/*
 * A list view that carries a GeoPoint item and anchor x and y values for its owner. The class only
 * stores and returns these values and does not use them in its own drawing or layout.
 */
package se.pridatra.android.client.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import se.pridatra.android.client.opengl.render.Vector3;
import se.pridatra.model.GeoPoint;

public class MapPopupView extends ListView {

	private GeoPoint item;
	private Vector3 overlayRenderer = new Vector3();

	private int anchorX;
	private int anchorY;

	public MapPopupView(Context context) {
		super(context);
	}

	public MapPopupView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapPopupView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public final GeoPoint getItem() {
		return item;
	}

	public final void setItem(GeoPoint item) {
		this.item = item;
	}

	public final int getAnchorX() {
		return anchorX;
	}

	public final void setAnchorX(int anchorX) {
		this.anchorX = anchorX;
	}

	public final int getAnchorY() {
		return anchorY;
	}

	public final void setAnchorY(int anchorY) {
		this.anchorY = anchorY;
	}

}
