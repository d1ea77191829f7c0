/*
 * Runs the map view's frame loop: draw takes the engine lock, runs work queued through post,
 * updates and draws the model tree and then the GUI tree, checks for a GL error, and sleeps so
 * each frame lasts at least targetFrameMs. Each frame the camera's view and projection matrices
 * are stored in static fields, which projectToScreen and unproject read. project instead
 * recomputes them from the camera and uses the viewport set by setViewSize. Static helpers render
 * speed signs and captions into bitmaps through TextViews and the static context, and map GPS
 * positions to scene coordinates scaled by the cosine of latitude.
 */
package se.pridatra.android.client.opengl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint.Style;
import android.graphics.drawable.Drawable;
import android.opengl.GLES20;
import android.opengl.GLU;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import javax.microedition.khronos.opengles.GL10;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.debug.AppConfig;
import se.pridatra.android.client.opengl.config.ObjectVisitor;
import se.pridatra.android.client.opengl.objects.MapObject;
import se.pridatra.android.client.opengl.objects.Node;
import se.pridatra.android.client.opengl.objects.Spatial;
import se.pridatra.android.client.opengl.render.Lighting;
import se.pridatra.android.client.opengl.render.Vector3;
import se.pridatra.android.client.util.BitmapMemoryLog;
import se.pridatra.android.client.util.RecyclableBitmap;
import se.pridatra.gps.Palette;
import se.pridatra.palette.api.AppServices;
import se.pridatra.model.GpsFix;

/**
 * 3D Engine
 */
public class GLEngine {

	/** The Modelview and Projection matrices */
	private static float[] viewMatrix = new float[16];
	/**
	 * Both matrices are rewritten in draw, so static readers see the values of the last drawn
	 * frame.
	 */
	private static float[] projectionMatrix = new float[16];

	public static float scaleFactor = 0.15f;

	/** Default viewport for picking projection */
	private static int[] defaultViewport = { 0, 0, 1, 1 };
	/**
	 * Shared output array for the GLU calls; every projection overwrites it, which is why the
	 * projection methods copy it into result straight away.
	 */
	private static float[] winCoords = { 0, 0, 0, 0 };

	/** Array of precalculated powers of two */
	private static final int powersOfTwo[] = { 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024 };

	/** Currently selected app context. */
	public static Context context;

	/** Current camera position */
	protected CameraView camera = new CameraView();

	/** Root node for the model */
	protected Node rootNode = new Node("rootNode");

	/** Root node for all GUI elements */
	protected Node guiNode = new Node("guiNode");

	/** Engine lock */
	protected Object drawLock = new Object();

	public boolean paused;

	/** Engine log framerate etc */
	private int debugCountdown = 0;
	private int totalFrameTime;
	private int longestFrameIndex = 0;
	private float frameTime = 0;
	private float frameSeconds;
	private float longestFrameTime = 0;
	private long frameStartTime = 0;
	public long updateStartTime = 0;
	private boolean lowPriority = false;
	public StringBuilder debugLog = new StringBuilder(300);
	public boolean debugLogging = false;

	/** The height of the GL viewport */
	protected int screenHeight = -1;

	/** The width of the GL viewport */
	protected int screenWidth = -1;

	/** Central texture animator */
	public TextureManager animator = new TextureManager();

	/** The scene's light */
	protected final Lighting render = new Lighting();

	/** Pending callables that clients want to execute in draw thread. */
	protected ArrayList<Callable> pendingCallables = new ArrayList<Callable>();

	/** 30 fps framrate limit */
	private int targetFrameMs = 1000 / 30;

	/**
	 * Width and height are filled in by setViewSize; project and unproject map through this pixel
	 * viewport.
	 */
	private int[] viewport = { 0, 0, 0, 0 };

	/**
	 * Stays 0 until setCosLatitude or setPosition runs, so scaleByCos returns 0 before any
	 * position is set.
	 */
	private static double cosLatitudeFactor;

	/**
	 * Construct and allocate a new engine
	 */
	public GLEngine(Context context) {
		GLEngine.context = context;
	}

	public void update() {
		onResume(false);
	}

	public void onPause() {
	}

	public void onResume(boolean restore) {
	}

	public void resetFrameTimer() {
		frameStartTime = System.currentTimeMillis();
	}

	/** Access to pending callables. */
	private Callable[] callableBatch = new Callable[20];

	int lastPendingCount = 0;
	int maxPendingCount = 0;

	/**
	 * Takes all queued callables under the queue lock and runs them outside it, so post can add
	 * work while a batch runs; that work waits for the next frame. A callable that throws is
	 * logged and the rest still run. Then both trees advance by time, which draw passes as the
	 * previous frame's length in seconds.
	 */
	public void updateFrame(float time) {
		frameStartTime = System.currentTimeMillis();
		synchronized (pendingCallables) {
			lastPendingCount = pendingCallables.size();
			// When the queue is shorter than the array, toArray writes null just after the last
			// copied entry and the loop stops there, so leftovers from a longer earlier batch are
			// skipped. With 3 queued, slots 0 to 2 hold them and slot 3 is null.
			callableBatch = pendingCallables.toArray(callableBatch);
			pendingCallables.clear();
		}
		if (lastPendingCount > maxPendingCount)
			maxPendingCount = lastPendingCount;

		if (callableBatch != null) {
			for (Callable c : callableBatch) {
				if (c == null)
					break;

				try {
					c.call();
				} catch (Exception e) {
					Log.w("GLEngine", "Failed to execute callable", e);
				}
			}
		}
		rootNode.update(time);
		guiNode.update(time);
	}

	public final void draw(ObjectVisitor renderContext) {
		updateStartTime = System.currentTimeMillis();
		debugLogging = AppConfig.debugEnabled && debugCountdown <= 0;

		// frameStartTime is set inside updateFrame, so the time measured after this block covers
		// update and drawing but not the previous frame's sleep.
		synchronized (drawLock) {

			// Priority is applied to whichever thread calls draw, each frame, from the flag set by
			// setLowPriority.
			if (lowPriority)
				Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
			else
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

			if (debugLogging)
				debugLog.append("b.update ").append(System.currentTimeMillis() - updateStartTime).append(" ");
			updateFrame(frameSeconds);
			if (debugLogging)
				debugLog.append("a.update ").append(System.currentTimeMillis() - updateStartTime).append(" ");
			animator.deletePendingTextures();

			// The matrices are stored before drawing, so projectToScreen called during this frame
			// sees this frame's camera.
			viewMatrix = camera.computeView(viewMatrix);
			projectionMatrix = camera.getProjectionMatrix();

			if (debugLogging)
				debugLog.append("b.draw ").append(System.currentTimeMillis() - updateStartTime).append(" ");
			rootNode.draw(renderContext);
			if (debugLogging)
				debugLog.append("a.root ").append(System.currentTimeMillis() - updateStartTime).append(" ");
			guiNode.draw(renderContext);
			if (debugLogging)
				debugLog.append("a.drawgui ").append(System.currentTimeMillis() - updateStartTime).append(" ");

			// glGetError returns one error code per call, so at most one error is logged per
			// frame.
			int loglevel = GLES20.glGetError();
			if (loglevel != GL10.GL_NO_ERROR)
				AppServices.logger.log("GL draw Load Error: " + GLU.gluErrorString(loglevel));

			animator.deletePendingTextures();
			if (debugLogging)
				debugLog.append("a.cleanup").append(System.currentTimeMillis() - updateStartTime).append(" ");
		}

		// Example: if update and draw took 20 ms, the thread sleeps 13 ms and frameTime becomes
		// 33, so the next update gets 0.033 seconds; a 50 ms frame is not padded and passes 0.05.
		frameTime = (int) (System.currentTimeMillis() - frameStartTime);
		if (frameTime < targetFrameMs) {
			try {
				Thread.sleep((long) (targetFrameMs - frameTime));
			} catch (InterruptedException e) {
			}
			frameTime = targetFrameMs;
		}
		frameSeconds = frameTime / 1000.0f;
		if (AppConfig.debugEnabled) {
			if (frameTime > longestFrameTime) {
				longestFrameTime = frameTime;
				longestFrameIndex = debugCountdown;
			}
			totalFrameTime += frameTime;

			if (debugCountdown <= 0) {
				// A full window covers 41 frames, countdown 40 down to 0, hence the divisor.
				Log.d("GLEngine", "Average GL draw time/fps : " + totalFrameTime / 41
				            + "ms longest update: " + longestFrameTime + "ms longestFrame " + longestFrameIndex);
				Log.d("GLEngine", debugLog.toString());
				debugLog.delete(0, debugLog.length() - 1);
				debugCountdown = 40;
				totalFrameTime = 0;
				longestFrameTime = 0;
			} else
				debugCountdown--;
		}
	}

	/**
	 * Unpacks a 0xRRGGBB color into three floats starting at offset; higher bits are ignored and
	 * colors[offset + 3] is left as it was. Example: 0xFF8000 gives 1.0, about 0.502 and 0.0.
	 */
	public static void setColor(int colorCode, float[] colors, int offset) {
		colors[offset + 0] = (colorCode >> 16 & 0xFF) / 255f;
		colors[offset + 1] = (colorCode >> 8 & 0xFF) / 255f;
		colors[offset + 2] = (colorCode & 0xFF) / 255f;
	}

	/**
	 * @return the camera
	 */
	public final CameraView getCamera() {
		return camera;
	}

	/**
	 * Multiplies by the cosine of the latitude last set, the same factor setPosition applies to
	 * longitude.
	 */
	public static double scaleByCos(double v) {
		return cosLatitudeFactor * v;
	}

	/**
	 * Places the camera at x equal to longitude times the cosine of latitude and y equal to
	 * latitude, so east-west and north-south degrees get similar scale. At latitude 60 the factor
	 * is 0.5, so longitude 18 becomes x 9. The static factor changes for every user of scaleByCos.
	 */
	public void setPosition(GpsFix position) {
		setCosLatitude(position.latitude);
		this.camera.setPosition(new Vector3((float) (position.longitude * cosLatitudeFactor), position.latitude,
		            0));
	}

	public static void setCosLatitude(double cosLatitude) {
		GLEngine.cosLatitudeFactor = Math.cos(Math.toRadians(cosLatitude));
	}

	/**
	 * Must run before project or unproject give pixel coordinates, since the viewport starts at
	 * zero size.
	 */
	public void setViewSize(int width, int height) {
		screenHeight = height;
		screenWidth = width;
		viewport[2] = screenWidth;
		viewport[3] = screenHeight;
	}

	public final void setContext(android.content.Context context) {
		GLEngine.context = context;
	}

	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}

	/**
	 * Creates a bitmap of the specified text drawn over the drawable with the provided id, with a font size scaled to
	 * the size of that drawable.
	 */
	public static RecyclableBitmap createSpeedSignBitmap(String speed, int speedLimit, int drawableId) {
		float scale = context.getResources().getDisplayMetrics().density;

		Drawable d = context.getResources().getDrawable(drawableId);
		int w = d.getMinimumWidth();
		int h = d.getMinimumHeight();
		String bmpIdentifier = "speedsign-" + speedLimit + "-" + speed;

		int textSpacing = 9;

		// Text size is half the drawable's width in dp: a 96 px wide drawable at density 2 gives
		// 24, which three-digit speeds cut to 16.
		int textSizeDP = (int) (w / 2 / scale);

		// if we have 3 digits, reduce font size
		if (speed.length() == 3) {
			textSizeDP = (int) (textSizeDP / 1.5);
		}

		// we build a text view
		TextView text = new TextView(context);
		text.setTextSize(textSizeDP);
		text.setText(speed);
		// 9 dp of bottom padding, converted to pixels, lifts the text inside the sign.
		text.setPadding(0, 0, 0, (int) (textSpacing * scale));
		text.setMaxLines(1);
		text.setTextColor(context.getResources().getColor(R.color.COL_BITMAP_TEXT));
		text.getPaint().setFakeBoldText(true);
		text.setBackgroundDrawable(d);

		text.setDrawingCacheEnabled(true);
		text.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
		// The view is never attached to a window, so it is measured and laid out here to w by h
		// before draw renders it onto the canvas.
		text.measure(w, h);
		text.layout(0, 0, w, h);
		text.buildDrawingCache();

		Bitmap image = Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(image);
		text.draw(canvas);
		text.setDrawingCacheEnabled(false);
		// The identifier joins limit and speed text, for example speedsign-50-48.
		return (new RecyclableBitmap(image, bmpIdentifier, true));
	}

	/**
	 * Creates a bitmap with a caption text
	 */
	public static RecyclableBitmap createTextBitmap(String caption, int textSizePx, boolean isNight) {

		// Captions over 18 characters are cut to 18 plus an ellipsis, so the longest label has 21
		// characters.
		if ( caption.length() > 18 )
			caption = caption.substring(0, 18) + "...";

		float scale = context.getResources().getDisplayMetrics().density;
		// setTextSize takes scaled pixels, so the pixel size is divided by density: 36 px at
		// density 2 gives 18.
		int textSize = (int) (textSizePx / scale);

		// we build a text view
		TextView text = new TextView(context);
		text.setText(caption);
		text.setMaxLines(1);
		text.setTextColor(Palette.useAltPalette ? context.getResources().getColor(R.color.COL_BITMAP_TEXT_NIGHT)
		            : context.getResources().getColor(R.color.COL_BITMAP_TEXT));
		text.setTextSize(textSize);
		text.getPaint().setFakeBoldText(true);

		text.setDrawingCacheEnabled(true);
		text.setGravity(Gravity.LEFT);
		text.setPadding(0, 1, 1, 1);

		text.measure(0, 0);
		int height = text.getMeasuredHeight();
		int width = text.getMeasuredWidth();
		text.layout(1, 0, width, height);
		text.buildDrawingCache();

		// create an outlined view
		TextView outlined = new TextView(context);
		outlined.setText(caption);
		outlined.setTextColor(Palette.useAltPalette ? context
		            .getResources().getColor(R.color.COL_BITMAP_TEXT_OUTLINE_NIGHT) : context
		            .getResources().getColor(R.color.COL_BITMAP_TEXT_OUTLINE));
		outlined.setTextSize(textSize);
		outlined.setGravity(Gravity.LEFT);
		outlined.setMaxLines(1);
		outlined.getPaint().setStrokeWidth(4);
		outlined.getPaint().setStyle(Style.STROKE);
		outlined.getPaint().setFakeBoldText(true);
		outlined.setPadding(0, 1, 1, 1);

		outlined.measure(0, 0);
		// The outlined view's measured size replaces the plain one and sets the bitmap size.
		height = outlined.getMeasuredHeight();
		width = outlined.getMeasuredWidth();
		outlined.layout(1, 0, width, height);

		final String bmpIdentifier = "text-" + caption;

		Bitmap image = Bitmap.createBitmap(width, height, text.getDrawingCache().getConfig());
		// Only the width is rounded up to a power of two (a measured width of 100 gives 128); the
		// height stays as measured. The blank source bitmap is recycled once the scaled copy
		// exists.
		Bitmap scaled = Bitmap.createScaledBitmap(image, nextPowerOfTwo(width), height, false);
		image.recycle();
		BitmapMemoryLog.markAllocated();
		Canvas canvas = new Canvas(scaled);
		// The outline is drawn first so the fill text covers its inner half.
		outlined.draw(canvas);
		text.draw(canvas);
		text.setDrawingCacheEnabled(false);
		return new RecyclableBitmap(scaled, bmpIdentifier, true);
	}

	/**
	 * Returns the smallest table entry not below n, or -1 when n exceeds 1024.
	 */
	private static int nextPowerOfTwo(float n) {
		for (int p : powersOfTwo) {
			if (n <= p)
				return p;
		}
		return -1;
	}

	/**
	 * Uses the unit viewport and the matrices stored by the last draw, so x and y come out as
	 * fractions of the screen, and z is flipped to 1 minus depth; a point at the screen centre on
	 * the near plane gives 0.5, 0.5, 1.
	 */
	public static Vector3 projectToScreen(Vector3 v, Vector3 result) {
		if (result == null)
			result = new Vector3();

		GLU.gluProject(v.x, v.y, v.z, viewMatrix, 0, projectionMatrix, 0, defaultViewport, 0, winCoords, 0);
		result.set(winCoords[0], winCoords[1], 1f - winCoords[2]);
		return result;
	}

	/**
	 * Unlike projectToScreen, this recomputes the view from the camera, writing it into the static
	 * viewMatrix, and uses the pixel viewport from setViewSize.
	 */
	public final Vector3 project(Vector3 v, Vector3 result) {
		if (result == null)
			result = new Vector3();

		final float x = v.x;
		final float y = v.y;
		final float z = v.z;

		GLU.gluProject(x, y, z, camera.computeView(viewMatrix), 0, camera.getProjectionMatrix(), 0, viewport, 0,
		            winCoords, 0);
		result.set(winCoords[0], winCoords[1], 1f - winCoords[2]);
		return result;
	}

	/**
	 * Queued work runs on the draw thread at the start of the next updateFrame, in posting order.
	 */
	public final void post(Callable callable) {
		synchronized (pendingCallables) {
			pendingCallables.add(callable);
		}
	}

	public final void post(Runnable runnable) {
		post(Executors.callable(runnable));
	}

	/**
	 * Drops the work waiting for the draw thread and lets go of the engine's textures.
	 */
	public void destroy() {
		clearPending();
		animator.unloadAll();
	}

	/**
	 * Work already taken into the current batch by updateFrame still runs.
	 */
	public final void clearPending() {
		synchronized (pendingCallables) {
			pendingCallables.clear();
		}
	}

	/**
	 * Selects the priority the draw thread gets on the next draw.
	 */
	public final void setLowPriority(boolean low) {
		lowPriority = low;
	}

	public final void resetAnimator() {
		animator.unloadAll();
	}

	/**
	 * Turns a screen point into scene points on the near plane (depth 0) and far plane (depth 1).
	 * Screen y is flipped because GL windows count from the bottom: on an 800 pixel view, y 100
	 * becomes 700.
	 */
	public final void unproject(float x, float y, Vector3 rayStart, Vector3 rayEnd) {
		final float width = screenWidth;
		final float height = screenHeight - y;
		GLU.gluUnProject(x, height, 0, viewMatrix, 0, projectionMatrix, 0, viewport, 0, winCoords, 0);
		// The far point is only computed when a ray end is wanted.
		if (rayEnd != null)
			GLU.gluUnProject(x, height, 1, viewMatrix, 0, projectionMatrix, 0, viewport, 0, farCoords, 0);

		// Dividing by the fourth component turns the homogeneous result into ordinary coordinates.
		winCoords[0] /= winCoords[3];
		winCoords[1] /= winCoords[3];
		winCoords[2] /= winCoords[3];

		if (rayStart != null) {
			rayStart.set(winCoords[0], winCoords[1], winCoords[2]);
		}

		if (rayEnd != null) {
			farCoords[0] /= farCoords[3];
			farCoords[1] /= farCoords[3];
			farCoords[2] /= farCoords[3];
			rayEnd.set(farCoords[0], farCoords[1], farCoords[2]);
			rayEnd.setDirection(new Vector3(winCoords[0], winCoords[1], winCoords[2]).normalized());
			rayEnd.normalize();
		}
	}

	/**
	 * Scratch output for the far-plane unprojection, shared like winCoords.
	 */
	private static float[] farCoords = { 0, 0, 0, 0 };

	/**
	 * Walks the tree depth first, holding each node's lock while visiting its children, and calls
	 * updateIcon on every MapObject; locks are taken parent before child.
	 */
	protected final void drawNodeTree(Node n) {
		synchronized (n.lock) {
			for (Spatial s : n.getChildren()) {
				if (s instanceof Node)
					drawNodeTree((Node) s);
				else if (s instanceof MapObject)
					((MapObject) s).updateIcon();
			}
		}
	}

}
