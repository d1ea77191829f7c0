package se.pridatra.android.client.opengl.objects;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.opengl.GLEngine;
import se.pridatra.android.client.opengl.GLGeometry;
import se.pridatra.android.client.opengl.RoutePair;
import se.pridatra.android.client.opengl.render.Vector3;
import se.pridatra.android.client.util.ClientUtils;
import se.pridatra.android.client.util.RecyclableBitmap;
import se.pridatra.model.GeoPoint;
import se.pridatra.model.Place;
import se.pridatra.tiles.TrafficMessage;

/**
 * A marker on the map: a square quad at a position, textured with the icon of its type. The
 * types the engine uses: 3 destination, 4 traffic incident, 6 speed camera, 7 favourite, 10 route
 * destination, 11 flow speed sign (data {type code, speed}).
 */
public final class MapObject extends MapObjectBase implements ObjectVisitor {

	private int type;
	private Object data;
	private GeoPoint location;

	/** A marker with a geometry of its own, at no map position. */
	public MapObject(String name, GLGeometry mesh) {
		super(name);
		this.geometry = mesh;
		this.type = -1;
	}

	/** A marker for a place, at the place's position. */
	public MapObject(int type, Object data) {
		this(data instanceof Place ? ((Place) data).position : data instanceof GeoPoint ? (GeoPoint) data : null,
				type, data);
	}

	public MapObject(GeoPoint location, int type, Object data) {
		super("MapObject" + type);
		this.location = location;
		this.type = type;
		this.data = data;
	}

	/** A marker of its own name, as the traffic layer names its flow speed signs. */
	public MapObject(GeoPoint location, int type, Object data, String name) {
		this(location, type, data);
		this.name = name;
	}

	public final int getType() {
		return type;
	}

	public final Object getData() {
		return data;
	}

	public final GeoPoint getLocation() {
		return location;
	}

	public final GLGeometry getMesh() {
		return geometry;
	}

	/**
	 * Gives the marker its quad and icon the first time it is drawn; markers made with a geometry
	 * keep theirs.
	 */
	public final void updateIcon() {
		if (geometry != null)
			return;
		RecyclableBitmap icon = createIcon();
		if (icon == null)
			return;
		Quad quad = new Quad(GLEngine.scaleFactor, GLEngine.scaleFactor);
		quad.setTexture(icon);
		geometry = quad;
	}

	private RecyclableBitmap createIcon() {
		if (type == 11 && data instanceof short[]) {
			short speed = ((short[]) data)[1];
			return GLEngine.createSpeedSignBitmap(Integer.toString(speed), speed, R.drawable.speed_sign);
		}
		if (type == 6) {
			return RecyclableBitmap.fromResource(R.drawable.speed_camera_info_no);
		}
		if (data instanceof TrafficMessage) {
			return ClientUtils.getEventIcon((TrafficMessage) data);
		}
		if (type == 10 || type == 3) {
			return ClientUtils.getViaFlagIcon(false, false, 0);
		}
		if (data instanceof Place) {
			return ClientUtils.getMessageIcon((Place) data);
		}
		return null;
	}

	/**
	 * True when the tap ray's start lies within half the marker's size of its centre, on the map
	 * seen straight down (as TrafficLines.isInView reads the ray).
	 */
	@Override
	public final boolean isInView(RoutePair ray) {
		Vector3 start = ray.getFirst();
		float x = start.x - worldTranslation.x;
		float z = start.z - worldTranslation.z;
		float size = geometry instanceof Quad ? ((Quad) geometry).getWidth() : GLEngine.scaleFactor;
		float radius = 0.5f * size * worldScale.x;
		return x * x + z * z <= radius * radius;
	}
}
