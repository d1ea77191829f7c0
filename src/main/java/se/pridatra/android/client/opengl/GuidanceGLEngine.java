package se.pridatra.android.client.opengl;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import se.pridatra.android.client.opengl.objects.Node;
import se.pridatra.android.client.opengl.render.Vector3;
import se.pridatra.android.client.opengl.render.Rotation;
import se.pridatra.gps.Core;
import se.pridatra.gps.Navigation;
import se.pridatra.map.cache.element.TileContent;
import se.pridatra.model.BoundingBox;
import se.pridatra.model.GpsFix;

/**
 * The turn-by-turn guidance view: the route's vector maps drawn in 3D around the current
 * position, seen from behind in the direction of travel. Map units are a thousandth of a degree
 * from the camera position (longitude scaled by the cosine of the latitude), with the map on the
 * x/y plane and z up. The vector maps of the route around the position are built on a worker
 * thread (VectorMapBuilder) whenever the position leaves the area they were built for.
 */
public final class GuidanceGLEngine extends GLEngine {

	/** Guards the map and street name groups; their nodes lock on it too. */
	public static final Object mapLock = new Object();

	/** The camera directions, as the eye's offset from the position in the travel frame. */
	public static final Vector3 UP_DIR = new Vector3(0f, -1.2f, 0.9f);
	public static final Vector3 SUN_DIR_DAY = new Vector3(0f, -0.9f, 1.2f);
	public static final Vector3 SUN_DIR_DUSK = new Vector3(0f, -0.6f, 1.4f);
	public static final Vector3 SUN_DIR_NIGHT = new Vector3(0f, -1.0f, 1.0f);

	/** Vector maps are kept for this many degrees around the position. */
	private static final float MAP_RADIUS = 0.02f;

	private static GuidanceGLEngine instance;

	/** The heading the view has turned to so far, and the scene offset of the moving position. */
	private static final Rotation smoothedRotation = new Rotation();
	private static final Vector3 smoothedOffset = new Vector3();

	final Node mapNodeGroup = new Node("Map Node");
	final Node streetNameGroup = new Node("StreetNames");

	/** Set when the maps must be built again; cleared by the thread that builds them. */
	final AtomicBoolean mapsDirty = new AtomicBoolean(true);

	volatile boolean buildingMaps = false;

	/** Set when the next build must drop the maps already shown. */
	public boolean needsReset = false;

	private final Vector3 direction = new Vector3().set(UP_DIR);
	private final Vector3 targetDirection = new Vector3().set(UP_DIR);

	/** The camera position the shown maps were built around. */
	private final Vector3 builtOrigin = new Vector3();

	private Handler handler;
	private float heading = 0f;

	private GuidanceGLEngine(Context context) {
		super(context);
		rootNode.addChild(mapNodeGroup);
		rootNode.addChild(streetNameGroup);
	}

	public static synchronized GuidanceGLEngine getInstance() {
		if (instance == null) {
			instance = new GuidanceGLEngine(GLEngine.context);
		}
		return instance;
	}

	public static Rotation getSmoothedMatrix() {
		return smoothedRotation;
	}

	public static Vector3 getSmoothedRotation() {
		return smoothedOffset;
	}

	public final void setActivity(Activity activity) {
		setContext(activity);
	}

	public final void setHandler(Handler handler) {
		this.handler = handler;
	}

	/** Turns the camera toward one of the view directions over the next frames. */
	public final void setDirection(Vector3 direction) {
		targetDirection.set(direction);
	}

	@Override
	public final void setPosition(GpsFix position) {
		super.setPosition(position);
		if (position.angleDelta >= 0) {
			heading = position.angleDelta;
		}
		Vector3 camera = getCamera().getPosition();
		// The maps were built around builtOrigin; the scene moves so the position stays at 0.
		smoothedOffset.set((builtOrigin.x - camera.x) * 1000f, (builtOrigin.y - camera.y) * 1000f, 0f);
		mapNodeGroup.setLocalTranslation(smoothedOffset);
		streetNameGroup.setLocalTranslation(smoothedOffset);
		if (Math.abs(builtOrigin.x - camera.x) > MAP_RADIUS / 2 || Math.abs(builtOrigin.y - camera.y) > MAP_RADIUS / 2) {
			mapsDirty.set(true);
		}
	}

	/** Snaps the view back to the position and its heading and builds the maps again. */
	public final void doMyPosition() {
		smoothedRotation.set(0f, 0f, -heading * 0.017453292f);
		direction.set(targetDirection);
		needsReset = true;
		mapsDirty.set(true);
	}

	@Override
	public final void updateFrame(float time) {
		super.updateFrame(time);

		GpsFix fix = Core.getInstance() != null && Core.getInstance().events != null
				? Core.getInstance().events.getLastPosition() : null;
		if (fix != null && fix.hasValidCoordinates()) {
			setPosition(fix);
		}

		// Heading and view direction follow their targets by half the gap a second.
		float share = Math.min(1f, time * 0.5f);
		smoothedRotation.interpolateTo(new Rotation().set(0f, 0f, -heading * 0.017453292f), share);
		direction.set(Vector3.lerp(direction, targetDirection, share));

		Vector3 eye = smoothedRotation.transform(direction, new Vector3());
		camera.setEye(eye);
		camera.setTarget(new Vector3(0f, 0f, 0f));
		camera.setUp(new Vector3(0f, 0f, 1f));

		if (!buildingMaps && mapsDirty.getAndSet(false)) {
			buildMaps();
		}
	}

	/**
	 * Starts a build of the route's vector maps within MAP_RADIUS of the camera position.
	 */
	private void buildMaps() {
		Navigation navigator = Core.getInstance() != null ? Core.getInstance().navigator : null;
		Vector maps = navigator != null ? navigator.routeCache : null;
		Vector3 position = getCamera().getPosition();
		ArrayList<TileContent> near = new ArrayList<TileContent>();
		if (maps != null) {
			float latitude = position.y;
			float longitude = (float) (position.x / scaleByCosFactor());
			for (int i = 0; i < maps.size(); i++) {
				TileContent map = (TileContent) maps.elementAt(i);
				if (isNear(map.bounds, longitude, latitude)) {
					map.decodeElements();
					near.add(map);
				}
			}
		}
		builtOrigin.set(position);
		setPosition(builtOrigin, position);
		boolean invalidate = needsReset;
		needsReset = false;
		new VectorMapBuilder(this, near.toArray(new TileContent[near.size()]), invalidate).start();
	}

	private void setPosition(Vector3 origin, Vector3 camera) {
		smoothedOffset.set((origin.x - camera.x) * 1000f, (origin.y - camera.y) * 1000f, 0f);
		mapNodeGroup.setLocalTranslation(smoothedOffset);
		streetNameGroup.setLocalTranslation(smoothedOffset);
	}

	private static double scaleByCosFactor() {
		double factor = scaleByCos(1.0);
		return factor == 0.0 ? 1.0 : factor;
	}

	private static boolean isNear(BoundingBox box, float longitude, float latitude) {
		return box != null && longitude >= box.minLongitude - MAP_RADIUS && longitude <= box.maxLongitude + MAP_RADIUS
				&& latitude >= box.minLatitude - MAP_RADIUS && latitude <= box.maxLatitude + MAP_RADIUS;
	}
}
