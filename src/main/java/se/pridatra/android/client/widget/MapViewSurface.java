/*
 * Displays the map on a SurfaceView whose drawing is done by a separate RenderThread rather than
 * in onDraw. The MapController handles touch and the map position, while the MapCallback drawing
 * and query requests are forwarded to the render thread. The surface callbacks drive the thread's
 * life: it is started when the surface is created, given its size when the surface changes, and
 * stopped and joined when the surface is destroyed.
 */
package se.pridatra.android.client.widget;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Vector;

import se.pridatra.core.AppServices;
import se.pridatra.core.map.MapLayer;
import se.pridatra.core.view.MapCallback;
import se.pridatra.android.client.util.MapController;

// Map view that draws through a render thread on a SurfaceView.
public class MapViewSurface extends SurfaceView implements SurfaceHolder.Callback, MapCallback {
	MapController mapController = null;

	private RenderThread renderThread;
	private int state = 0;
	PointF lastTouch = new PointF();

	float[] screenPoints = new float[2];
	float[] mapPoints = new float[2];
	float scale = 1.0f;
	float lastScale = 1.0f;
	float baseScale = 1.0f;
	
	public MapViewSurface(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.init();
	}

	public MapViewSurface(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.init();
	}

	private void init() {
		this.mapController = new MapController(this, this.getContext(),
				this.getResources());

		SurfaceHolder holder = this.getHolder();
		holder.addCallback(this);
		// The render thread is created here but is only started when the surface exists.
		this.renderThread = new RenderThread(this, holder, this.getContext());				
		
		this.setFocusable(true); // make sure we get key events 
		this.mapController.setMap(AppServices.getInstance().mapState.getCenter(), this.mapController
				.getZoom(), 0);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Only records the size on the controller. The render thread gets the surface size
		// separately in surfaceChanged.
		this.mapController.height = h;
		this.mapController.width = w;		
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		return this.mapController.onTouchEvent(event);
	}

	@Override
	public final void setMap(MapLayer m) {
		// Layer drawing is handed to the render thread instead of being done here.
		this.renderThread.drawLayer(m);
	}

	@Override
	public final MapLayer getMap() {
		// Falls back to the base layer when no layer is active.
		return this.mapController.activeLayer != null ? this.mapController.activeLayer
				: this.mapController.getBaseLayer();
	}
	
	@Override
	public final void onMapChanged() {
		
	}
	
	@Override
	public final void invalidateMap() {
		this.postInvalidate();
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		this.renderThread.setSurfaceSize(w, h);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// A Java thread can be started only once. A thread that ended with an earlier surface is
		// therefore replaced by a new one bound to this holder before starting.
		if (this.renderThread.getState() == Thread.State.TERMINATED) {
			this.renderThread = new RenderThread(this, holder, this.getContext());
		}
		this.renderThread.setRunning(true);
		this.renderThread.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Tell render thread to stop and wait for it
		boolean retry = true;
		// The running flag is cleared first, then join waits for the thread to end. An interrupt
		// only repeats the wait, so this method returns only once the thread has ended.
		this.renderThread.setRunning(false);
		while (retry) {
			try {
				this.renderThread.join();
				retry = false;
			} catch (InterruptedException e) {
			}
		}
	}

	@Override
	public final void renderMap() {
		// Only asks the render thread to render; the drawing happens on that thread.
		this.renderThread.requestRender();
	}
	
	@Override
	public final void drawObjects(long id, final Vector objs, final int flags) {
		// The id is not passed on.
		this.renderThread.drawObjects(objs, flags);
	}

	@Override
	public final void redrawObjects(long id, final Vector objs, final int flags) {
		this.renderThread.redrawObjects(objs, flags);
	}

	@Override
	public final boolean queryObjects(final long id, final Vector objs,
			final Vector tags, final int flags) {
		// The query result comes from the render thread. Unlike the drawing calls, the id is
		// passed through here.
		return this.renderThread.queryObjects(id, objs, tags, flags);
	}	

}
