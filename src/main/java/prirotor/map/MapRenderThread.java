/*
 * Renders a GeoMap on a background thread and hands the finished frames to drawing callers. Each
 * pass copies the model, clears the back buffer to the background colour, lets LayerPlacer place
 * layers, then copies the back buffer into the front buffer and records the copied model in
 * mapSnapshot, all under bufferLock. drawFrame and drawScaled read that same pair under the same
 * lock. After a frame, the loop waits on stateLock until wake or an idle onEvent clears the
 * throttle, and shutdown ends the loop and recycles both buffers.
 */
package prirotor.map;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

import com.app.logging.Logger;
import prirotor.config.DataListener;
import prirotor.map.draw.BitmapImage;
import prirotor.map.draw.CanvasPainter;
import prirotor.map.render.ImageScaler;

public final class MapRenderThread extends Thread implements DataListener {
	
	private final GeoMap mapModel;
	/**
	 * Geometry that the current front buffer was rendered with; it is written only under
	 * bufferLock, together with the buffer copy.
	 */
	private final GeoMap mapSnapshot;
	private final DataListener repaintTarget;
	private final LayerPlacer renderer;
	
	/**
	 * Guards the copying of listeners and idleTargets so callbacks can run without holding it.
	 */
	private final Object lock = new Object();
	private final Vector listeners = new Vector();
	private final Vector idleTargets = new Vector();
	
	private BitmapImage backBuffer = null;
	private long lastRenderTime = 0;
	private final Object bufferLock = new Object();
	private BitmapImage frontBuffer = null;
	
	/**
	 * Guards the flags below and is the monitor that the run loop waits on.
	 */
	private final Object stateLock = new Object();
	private boolean running = true;
	/**
	 * Set after every displayable frame, so the next pass blocks until wake or an idle event
	 * clears it.
	 */
	private boolean throttled = false;
	private boolean updated = false;
	private boolean rendered = false;
	private boolean forcePaint = false;
	
	private void checkInterrupted() throws InterruptedException {
		synchronized (stateLock) {
			if (!running) throw new InterruptedException();
		}
	}
	
	@Override
	public final void run() {
		while (true) {
			try {
				checkInterrupted();
				if (renderer.allDisplayable(mapModel)) {
					synchronized (stateLock) {
						// The first pass finds throttled false and renders at once; every later
						// pass waits here, and each wake-up that still finds it set starts another
						// idle notification.
						while (throttled) {
							final Vector vector = copyVector(idleTargets);
							if (!vector.isEmpty()) {
								// A separate thread delivers the idle events so the listeners
								// never run while stateLock is held.
								new Thread() {
									public final void run() {
										for (int i = 0; i < vector.size(); i++) {
											try {
												if (isRunning()) {
													((DataListener)vector.elementAt(i)).onEvent("Idle Event", null, null, null);
												}
											} catch (Throwable e) {}
										}
									}
								}.start();
							}
							stateLock.wait();
						}
						throttled = true;
					}
				} else {
					while (!renderer.allDisplayable(mapModel)) {
						synchronized (stateLock) {
							stateLock.wait(100);
							// Polls every 100 ms and renders anyway once a second has passed: with
							// the last render at 0 and now at 700, throttled is true and polling
							// goes on; at 1000 or later the loop breaks.
							throttled = System.currentTimeMillis() - lastRenderTime < 1000;
							if (!throttled) break;
						}
					}
				}
								
				// Buffers are resized under bufferLock so a drawing caller never uses one that has
				// just been recycled.
				synchronized (bufferLock) {
					if (frontBuffer.getWidth() != mapModel.getWidth() || frontBuffer.getHeight() != mapModel.getHeight()) { 
						frontBuffer.recycle();
						frontBuffer = BitmapImage.createBlank(mapModel.getWidth(), mapModel.getHeight());
					}
					if (backBuffer.getWidth() != mapModel.getWidth() || backBuffer.getHeight() != mapModel.getHeight()){				 
						backBuffer.recycle();
						backBuffer = BitmapImage.createBlank(mapModel.getWidth(), mapModel.getHeight());
					}
				}
				
				// Rendering works on a copy so that model changes made during the pass do not
				// reach this frame.
				GeoMap mapCopy = new GeoMap(mapModel);
				mapModel.copyTo(mapCopy);
				int bgColor = mapCopy.getBackground();
				CanvasPainter graphics = backBuffer.createPainter();
				graphics.setColor(bgColor);
				graphics.fillRect(0, 0, backBuffer.getWidth(), backBuffer.getHeight());						
				checkInterrupted();
				fireEvent("MapRenderThread before update event id", graphics, mapCopy);
				rendered = renderer.placeAll(mapCopy, graphics, isForcePaint());
				checkInterrupted();
				fireEvent("MapRenderThread before buffer switch event id", graphics, mapCopy);
				
				// Frame and snapshot change together, so drawFrame places the visible layers with
				// the geometry the pixels were drawn with.
				synchronized (bufferLock) {
					// Copy the finished back buffer into the front buffer
					frontBuffer.createPainter().drawImage(backBuffer, 0, 0, 20);
					
					mapCopy.copyTo(mapSnapshot);
					lastRenderTime = System.currentTimeMillis();
				}
				requestRepaint();
				
			} catch (InterruptedException e) {
				synchronized (bufferLock) {
					if (backBuffer != null) backBuffer.recycle();
					if (frontBuffer != null) frontBuffer.recycle();
				}
				return;
			} catch (Throwable e) {			
				Logger.forTag("prirotor.map.MapRenderThread").errorWithCause("MapRenderThread run", e);
			}
		}		
	}
	
	/**
	 * Calls each listener on a copied list while the thread runs, and swallows each listener's
	 * errors so the rest are still called.
	 */
	private void fireEvent(Object eventId, CanvasPainter graphics, GeoMap map) {
		Enumeration e;
		Vector copy;
		copy = copyVector(listeners);
		if (!copy.isEmpty()) {
			e = copy.elements();
			try{						
				while (e.hasMoreElements()){
					try {
						DataListener resource = (DataListener)e.nextElement();
						if (isRunning())
							resource.onEvent(eventId, this, graphics, map);																			
					}catch (Throwable t){
					}
				}
			}catch (NoSuchElementException ex){}
		}
	}
	
	private Vector copyVector(Vector v) {
		Vector copy = new Vector();
		synchronized(lock) {
			if (v.size() != 0) {
				for (int i = 0; i < v.size(); i++)
					copy.addElement(v.elementAt(i));
			}
		}
		return copy;				
	}
	
	/**
	 * Clears the throttle so a waiting loop renders one more frame.
	 */
	final void wake() {
		synchronized (stateLock) {
			throttled = false;
			stateLock.notifyAll();
		}		
	}
	
	/**
	 * Blits the last finished frame and then lays the visible layers over it; the listeners are
	 * called after bufferLock is released.
	 */
	public final void drawFrame(CanvasPainter graphics) {
		synchronized (bufferLock) {
			if (!isRunning()) return;
			graphics.drawImage(frontBuffer, 0, 0, 20);		
			updated = renderer.placeVisible(mapSnapshot, graphics);
		}
		fireEvent("MapRenderThread after buffer switch event id", graphics, mapSnapshot);		
	}

	public final void drawScaled(CanvasPainter graphics) {
		synchronized (bufferLock) {
			if (!isRunning()) return;
			int[] xy = new int[2];
			
			// Finds where the snapshot's centre falls on the model's current screen, so the old
			// frame can be placed there after a pan.
			mapModel.toScreen(mapSnapshot.getCenterX(), mapSnapshot.getCenterY(), xy);					
			if (mapSnapshot.getGeoHeight() != mapModel.getGeoHeight()) {
				double geoHeight = mapModel.getGeoHeight();
				double snapGeoHeight = mapSnapshot.getGeoHeight();
				// Enlarge small heights so the integer conversion keeps their ratio
				if (geoHeight < 10.0 || snapGeoHeight < 10.0)  {
					snapGeoHeight *= 1000;
					geoHeight *= 1000;
				}
				// Without the scaling, heights of 2.5 and 5.0 would become 2 and 5; as 2500 and
				// 5000 they keep their 1:2 ratio.
				ImageScaler.drawImage(frontBuffer, graphics, xy[0], xy[1], (int) geoHeight, 
						(int) snapGeoHeight, mapModel.getBackground());
			} else {				
				ImageScaler.drawCentered(frontBuffer, graphics, xy[0], xy[1], mapModel.getBackground());
			}
			
			updated = renderer.placeVisible(mapModel, graphics);
		}
		fireEvent("MapRenderThread after buffer switch event id", graphics, mapModel);		
	}
	
	/**
	 * After this, drawFrame and drawScaled return at once, and the interrupt breaks any wait in
	 * run.
	 */
	public final void shutdown() {
		synchronized(stateLock) {
			running = false;
			interrupt();
		}
	}
	
	/**
	 * Both buffers start at the map's size; the thread is not started here.
	 */
	MapRenderThread(GeoMap map, DataListener repaintTarget) {
		this.mapModel = map;
		this.mapSnapshot = new GeoMap(map);
		
		this.repaintTarget = repaintTarget;
		backBuffer = BitmapImage.createBlank(map.getWidth(), map.getHeight());
		frontBuffer = BitmapImage.createBlank(map.getWidth(), map.getHeight());

		this.renderer = new LayerPlacer(this);
	}
	
	@Override
	public final void onEvent(Object eventName, Object eventSource, Object detail, Object data) {
		// A null or true data counts as idle and releases the throttle. Anything else only
		// requests a repaint.
		boolean idleEvent = data == null || data instanceof Boolean && ((Boolean)data).booleanValue();
		if (idleEvent) {
			synchronized (stateLock) {
				throttled = false;
				stateLock.notifyAll();
			}
		} else {
			requestRepaint();
		}
	}
	@Override
	public final void onFailure(Object eventName, Object eventSource, Object tag, String value) {}
	
	private boolean isForcePaint() {
		synchronized (stateLock) {
			return forcePaint;
		}
	}
	
	/**
	 * Errors from the repaint target are swallowed so a pass does not fail after its frame is
	 * done.
	 */
	private void requestRepaint() {
		try {
			if (isRunning())
				repaintTarget.onEvent("Component Repaint Request", repaintTarget, null, null);
		} catch (Throwable t) {}
	}

	final boolean isRunning() {
		synchronized (stateLock) {
			return running;
		}
	}		
}
