/*
 * Displays the map as a plain Android view. A MapController built at construction does the
 * rendering and touch handling, and this view gives it the drawing canvas and the view size. Each
 * onDraw stores the canvas and asks the controller to render, and the MapCallback methods draw
 * onto that stored canvas. Map changes become a redraw through postInvalidate.
 */
package se.pridatra.android.client.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.Vector;

import se.pridatra.core.AppServices;
import se.pridatra.core.map.MapLayer;
import se.pridatra.core.map.Projection;
import se.pridatra.core.map.overlay.MapOverlay;
import se.pridatra.core.view.MapCallback;
import se.pridatra.android.client.util.MapController;

public class MapView extends View implements MapCallback {
	private MapController mapController;
	/**
	 * Canvas of the current onDraw pass. It is null until the first draw and is used by the
	 * MapCallback methods, which take no canvas of their own.
	 */
	private Canvas canvas;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.init();
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.init();
	}

	private void init() {
		this.mapController = new MapController(this, this.getContext(),
				this.getResources());
		// Starts from the centre kept in the shared map state, at the controller's current zoom
		// and heading 0.
		this.mapController.setMap(AppServices.getInstance().mapState.getCenter(), this.mapController
				.getZoom(), 0);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// Squared touch tolerance derived from the view size
		int tolerance = Math.max(w, h)/30;
		tolerance *= 2;
		// For a 480x800 view: 800/30 = 26, doubled to 52, squared to 2704.
		tolerance *= tolerance;
		this.mapController.setTouchTolerance(tolerance);
		
		// Width and height both at -1 marks the first sizing, so the zoom mode below is applied
		// only once. Later size changes just record the new size.
		if (this.mapController.width == -1 && this.mapController.height == -1) {
			this.mapController.height = h;
			this.mapController.width = w;
			switch (this.mapController.zoomMode) {
			case 2:
				// Zoom to cover map
				
				Projection proj;
				proj = this.mapController.mapData.getProjection();
				float desired = proj.zoomToFit(this.mapController.width,
						this.mapController.height, 1.2f, 22700f);
				float nearest = this.mapController.getZoom();

				if (MapController.zoomDifference(desired, this.mapController
						.getZoom()) < 5) {
					// We allow some zoom change without change in level
					nearest = this.mapController.getZoom();
				} else {
					// Otherwise the current zoom is doubled until it reaches the desired zoom,
					// then halved until it is not above it. This keeps a power-of-two step from
					// the current level. For example, current 1000 and desired 5000 go 2000, 4000,
					// 8000, then back to 4000.
					while (nearest < desired) {
						nearest *= 2;
					}
					while (nearest > desired) {
						nearest /= 2;
					}
				}

				this.mapController.setMap(proj.getCenter(), nearest, 0);
				break;					
			case 1:
				// Center on the current position, with a lower bound on the zoom
				float n = 10485.76f;
				// Never below 10485.76. The result also becomes the controller's default zoom, and
				// the map is centred on the current position with its heading.
				n = Math.max(n, this.mapController
						.getZoom());
				this.mapController.defaultZoom = n;
				this.mapController.setMap(this.mapController.position.location, n, this.mapController.position.getHeading());
				break;
			case 0:
				// No-op
				break;
			}
		} else {
			this.mapController.height = h;
			this.mapController.width = w;
		}

		// The overlay panel is two thirds of the view width, e.g. 320 px for a 480 px view, with
		// its height fitting the content.
		this.mapController.setOverlayLayoutParams(new RelativeLayout.LayoutParams(
				(int) (this.mapController.width / 1.5), RelativeLayout.LayoutParams.WRAP_CONTENT));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Stored before render so the callback methods below draw onto this frame's canvas. The
		// overlay is also cleared before each render pass.
		this.canvas=canvas;
		this.mapController.setOverlay((MapOverlay) null);
		
		this.mapController.render();

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return this.mapController.onTouchEvent(event);
	}

	@Override
	public final void setMap(MapLayer overlay) {
		this.mapController.drawLayer(overlay,this.canvas);
	}

	@Override
	public final void renderMap() {
		this.mapController.drawMap(this.canvas);
	}

	@Override
	public final void drawObjects(long id, final Vector objs, final int flags) {
		// The id is not used. redrawObjects makes the same call.
		this.mapController .drawObjects(this.canvas, objs, flags);
	}

	@Override
	public final void redrawObjects(long id, final Vector objs, final int flags) {
		this.mapController .drawObjects(this.canvas, objs, flags);
	}

	@Override
	public final MapLayer getMap() {
		// Falls back to the base layer when no layer is active.
		return this.mapController.activeLayer != null ? this.mapController.activeLayer
				: this.mapController.getBaseLayer();
	}
	
	@Override
	public final boolean queryObjects(final long id, final Vector objs,
			final Vector tags, final int flags) {
		return this.mapController.queryObjects(this.canvas, id, objs, tags, flags);
	}
	
	@Override
	public final void invalidateMap() {
		// postInvalidate can be called from any thread. It schedules onDraw, which renders again.
		this.postInvalidate();
	}

	@Override
	public final void onMapChanged() {
		this.postInvalidate();
		
	}
	

}
