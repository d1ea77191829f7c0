/*
 * Holds a geographic rectangle as four float degree bounds. It can be built empty, from explicit
 * floats, from integers scaled by 1/100000, around a point, or as a copy, and it grows point by
 * point through extend. read and write stream the four floats in one shared order: min longitude,
 * min latitude, max longitude, max latitude. The two methods must therefore change together.
 * Intersection, containment and enclosure tests compare those bounds, and getCenter and getScale
 * derive a midpoint and a display scale from them.
 */
package se.pridatra.model;

import java.io.IOException;

import se.pridatra.core.model.io.Streamable;
import se.pridatra.core.request.CountingDataInputStream;
import se.pridatra.core.request.ProtocolWriter;
import se.pridatra.util.Utils;

public final class BoundingBox implements Streamable
{
	public float minLongitude;
	public float minLatitude;
	public float maxLongitude;
	public float maxLatitude;

	public BoundingBox()
	{
		// Starts inverted, with the min bounds at Integer.MAX_VALUE and the max bounds at
		// Integer.MIN_VALUE, so the first extend sets both min and max to that point's values; a
		// box that is never extended keeps min greater than max.
		minLongitude = minLatitude = Integer.MAX_VALUE;
		maxLongitude = maxLatitude = Integer.MIN_VALUE;
	}

	public BoundingBox(float minLongitude, float minLatitude, float maxLongitude, float maxLatitude)
	{
		this.minLongitude = minLongitude;
		this.minLatitude = minLatitude;
		this.maxLongitude = maxLongitude;
		this.maxLatitude = maxLatitude;
	}

	public BoundingBox(int minLongitude, int minLatitude, int maxLongitude, int maxLatitude)
	{
		// Integer inputs are hundred-thousandths of a degree, so 5912345 becomes 59.12345.
		this.minLongitude = minLongitude / 100000f;
		this.minLatitude = minLatitude / 100000f;
		this.maxLongitude = maxLongitude / 100000f;
		this.maxLatitude = maxLatitude / 100000f;
	}

	public BoundingBox(GeoPoint centerPoint, int metersAround)
	{
		// Set to enclose point
		setToPoint(centerPoint);
		// Grow the box by a fixed margin around the point
		float avgLongitude = (this.maxLongitude + this.minLongitude) / 2;
		// The north margin is 50/111120 degrees, about 0.00045; east divides it by Utils.sin of
		// the mean longitude bound, so it grows as that sine shrinks. north is applied to the
		// longitude bounds and east to the latitude bounds.
		float north = 50 / 111120f;
		float east = north / Utils.sin(avgLongitude);
		this.minLongitude -= north;
		this.maxLongitude += north;
		this.minLatitude -= east;
		this.maxLatitude += east;
	}

	public BoundingBox(BoundingBox box)
	{
		this.minLongitude = box.minLongitude;
		this.maxLongitude = box.maxLongitude;
		this.minLatitude = box.minLatitude;
		this.maxLatitude = box.maxLatitude;
	}

	public final void extend(GeoPoint point)
	{
		// Passes latitude as the first argument, which extend(float, float) names longitude, so
		// the point's latitude goes into the longitude bounds, the same mapping setToPoint and
		// contains use.
		extend(point.latitude,point.longitude);
	}

	public final void setToPoint(GeoPoint pt)
	{
		// Collapses the box to one point: both latitude bounds take the point's longitude and both
		// longitude bounds take its latitude.
		this.maxLatitude = this.minLatitude = pt.longitude;
		this.maxLongitude = this.minLongitude = pt.latitude;
	}

	@Override
	public final Streamable read(CountingDataInputStream requestData) throws IOException
	{
		// The field order here must stay the same as in write.
		minLongitude = requestData.readFloat();
		minLatitude = requestData.readFloat();
		maxLongitude = requestData.readFloat();
		maxLatitude = requestData.readFloat();
		return this;
	}

	@Override
	public final void write(ProtocolWriter writer) throws IOException
	{
		writer.writeFloat(minLongitude);
		writer.writeFloat(minLatitude);
		writer.writeFloat(maxLongitude);
		writer.writeFloat(maxLatitude);
	}

	public final boolean intersects(BoundingBox box)
	{
		// Boxes overlap unless one lies wholly beyond the other on an axis; because the
		// comparisons are strict, boxes that only share an edge still count as intersecting.
		return !(box.maxLatitude < this.minLatitude)
				&& !(box.minLatitude > this.maxLatitude)
				&& !(box.maxLongitude < this.minLongitude)
				&& !(box.minLongitude > this.maxLongitude);
	}

	public final boolean contains(GeoPoint pt)
	{
		// Inclusive on all four edges, comparing the point's latitude with the longitude bounds
		// and its longitude with the latitude bounds.
		return pt.latitude <= this.maxLongitude
				&& pt.latitude >= this.minLongitude
				&& pt.longitude <= this.maxLatitude
				&& pt.longitude >= this.minLatitude;
	}

	public final boolean encloses(BoundingBox box)
	{
		// Equality is allowed on every edge, so a box encloses itself.
		return box.maxLongitude <= this.maxLongitude
				&& box.minLongitude >= this.minLongitude
				&& box.maxLatitude <= this.maxLatitude
				&& box.minLatitude >= this.minLatitude;
	}

	public final void extend(float longitude, float latitude)
	{
		// Each bound is checked on its own rather than with else, so on an inverted new box one
		// call sets both min and max.
		if (longitude > this.maxLongitude)
			this.maxLongitude = longitude;
		if (longitude < this.minLongitude)
			this.minLongitude = longitude;
		if (latitude > this.maxLatitude)
			this.maxLatitude = latitude;
		if (latitude < this.minLatitude)
			this.minLatitude = latitude;
	}

	public final GeoPoint getCenter()
	{
		// The first argument, the mean of the longitude bounds, is stored by the GeoPoint
		// constructor as latitude.
		return new GeoPoint(
				(this.maxLongitude + this.minLongitude) / 2,
				(this.maxLatitude + this.minLatitude) / 2);
	}

	public final float getScale(int screenWidth, int screenHeight, float zoomOut, float maxScale)
	{
		float approxLongitude = (this.maxLongitude + this.minLongitude) / 2;
		// N and E are screen pixels per degree across the two spans, each span floored at 0.001 so
		// a single-point box does not divide by zero; a 0.01 span on a 480-pixel height gives N =
		// 48000.
		float N = screenHeight / Math.max(0.001f, this.maxLongitude - this.minLongitude);
		float E = screenWidth / Math.max(0.001f, this.maxLatitude - this.minLatitude);
		float approxLatitude = Utils.sin(approxLongitude);
		// The smaller of N scaled by Utils.sin of the mid longitude bound and E is divided by
		// zoomOut and capped at 22700; a positive value over a zoomOut of 0 gives Infinity, so the
		// cap returns 22700.
		float bestScale = Math.min(Math.min(N * approxLatitude, E) / zoomOut, 22700f);
		return bestScale;
	}
}
