package prirotor.map;

import java.util.Vector;

import prirotor.config.DataListener;
import prirotor.map.draw.CanvasPainter;

/**
Group of map layers that are drawn through a render thread.
*/
public abstract class LayerGroup {
	/** When true, frames are never drawn scaled. */
	protected boolean topDownOnly;
	/** The parent map. */
	private GeoMap view;
	/** The listener passed to the render thread. */
	private DataListener source;
	/** The thread that renders this map. */
	private MapRenderThread renderThread;
	/** The lock object that guards the render thread. */
	private final Object lock = new Object();
	/**
	The layers of this group.
	*/
	protected Vector layers;
	
	/** Returns the map connected to this instance. */
	public final GeoMap getView() {
		return view;
	}
	
	/**
	Draws this layer group to a canvas painter.
	
	@param canvas Must not be null.
	*/
	public final void draw(CanvasPainter canvas) {
		// ensure render thread
		MapRenderThread renderThread;
		// Only creating the thread is guarded by the lock. Drawing the frame runs outside it.
		synchronized (this.lock) {
			renderThread = ensureRenderThread();
		}
		
		// A scaled draw is used only for a straight-down view (angle 90) when topDownOnly is
		// false.
		if (topDownOnly || this.view.getPolarAngle() != 90) {
			renderThread.drawFrame(canvas);
		} else {
			renderThread.drawScaled(canvas);
		}
		for (int index = 0; index < this.layers.size(); index += 1) {
			this.layers.elementAt(index);
		}
		// look for a dirty canvas
		if (this.view.isDirty()) {
			// get the current zoom level
			int renderZoom = this.view.getResolution();
			// apply min/max zoom value
			if (renderZoom > this.view.getMaxScale()) {
				this.view.setResolution(this.view.getMaxScale());
			} if (renderZoom < this.view.getMinScale()) {
				this.view.setResolution(this.view.getMinScale());
			}
			// ensure render thread
			ensureRenderThread().wake();
			this.view.markDirty(false);
		}
	}

	void stopRenderThread() {
		synchronized (this.lock) {
			if (this.renderThread != null) {
				try {
					this.renderThread.shutdown();
					// The thread reference is kept if the join is interrupted, so a later call
					// retries the shutdown.
					this.renderThread.join();
					this.renderThread = null;
				} catch (InterruptedException ex) {
				}
			}
		}
	}
	
	private MapRenderThread ensureRenderThread() {
		// start the render thread if not already running
		if (this.renderThread == null) {
			this.renderThread = new MapRenderThread(this.view, this.source);
			this.renderThread.start();
		}
		return this.renderThread;
	}
	
	/**
	Queries the current horizontal size of the map.
	*/
	public final int getWidth() {
		return view.getWidth();
	}
	
	/**
	Queries the current vertical size of the map.
	*/
	public final int getHeight() {
		return view.getHeight();
	}
}
