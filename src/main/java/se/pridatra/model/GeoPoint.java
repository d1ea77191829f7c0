/*
 * Represents a position as float degrees. It converts to and from integers in hundred-thousandths
 * of a degree, reads and writes itself on a stream, formats itself for display, and does distance,
 * bearing and segment geometry. Short distances use a flat approximation of 111120 per degree,
 * with the longitude difference scaled by Utils.sin of the mean latitude. distanceTo and
 * distanceBetween switch to a spherical formula once that flat value passes 500000.
 * segmentParameter projects this point onto a segment, and the segment methods clamp that
 * projection to the ends. encodeDeltas and midpointOf work on whole sequences of points.
 */
package se.pridatra.model;

import java.io.IOException;

import se.pridatra.core.model.io.Streamable;
import se.pridatra.palette.api.AppServices;
import se.pridatra.core.request.CountingDataInputStream;
import se.pridatra.core.request.ProtocolWriter;
import se.pridatra.util.Utils;

public class GeoPoint implements Streamable
{
	public float latitude;
	public float longitude;

	public GeoPoint(float latitude, float longitude)
	{
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public GeoPoint(int latitude, int longitude)
	{
		// Integer inputs are hundred-thousandths of a degree; getLatitudeMicro and
		// getLongitudeMicro convert back, truncating toward zero.
		this.latitude = latitude / 100000f;
		this.longitude = longitude / 100000f;
	}

	public GeoPoint(GeoPoint pt)
	{
		this.latitude = pt.latitude;
		this.longitude = pt.longitude;
	}

	public GeoPoint(CountingDataInputStream requestData)
	{
		// Reads two ints in the scaled integer form, unlike read, which takes two floats.
		this.latitude = requestData.readInt() / 100000f;
		this.longitude = requestData.readInt() / 100000f;
	}

	public GeoPoint()
	{
	}

	@Override
	public final Streamable read(CountingDataInputStream requestData) throws IOException
	{
		// Latitude then longitude, the same order write uses.
		latitude = requestData.readFloat();
		longitude = requestData.readFloat();
		return this;
	}

	@Override
	public final void write(ProtocolWriter writer) throws IOException
	{
		writer.writeFloat(latitude);
		writer.writeFloat(longitude);
	}

	public final void copyFrom(GeoPoint pt)
	{
		latitude = pt.latitude;
		longitude = pt.longitude;
	}

	public final String formatLatitude()
	{
		StringBuffer sb = new StringBuffer();
		float a = Math.abs(latitude);
		int degrees = (int) a;
		// The fraction of a degree times 6000, rounded, is the value in hundredths of a minute;
		// dividing by 100 splits it into whole minutes, held in seconds, and hundredths, held in
		// minutes. Example: 59.5 gives 3000, printed as N 59° 30.00'.
		int minutes = (int) ((a - degrees) * 6000.0f + 0.5f);
		int seconds = minutes / 100;
		minutes = minutes - (seconds * 100);
		sb.append(latitude < 0 ? "S " : "N ");
		sb.append(degrees);
		sb.append('\u00B0');
		sb.append(' ');
		sb.append(seconds);
		sb.append('.');
		// Pads hundredths below 10 with a zero, so 5 prints as 05.
		if (minutes < 10)
			sb.append('0');
		sb.append(minutes);
		sb.append('\'');
		return sb.toString();
	}

	public final String formatLongitude()
	{
		// Same arithmetic as formatLatitude, with W for negative values and E otherwise.
		StringBuffer sb = new StringBuffer();
		float a = Math.abs(longitude);
		int degrees = (int) a;
		int minutes = (int) ((a - degrees) * 6000.0f + 0.5f);
		int seconds = minutes / 100;
		minutes = minutes - (seconds * 100);
		sb.append(longitude < 0 ? "W " : "E ");
		sb.append(degrees);
		sb.append('\u00B0');
		sb.append(' ');
		sb.append(seconds);
		sb.append('.');
		if (minutes < 10)
			sb.append('0');
		sb.append(minutes);
		sb.append('\'');
		return sb.toString();
	}

	public final float distanceSquaredTo(GeoPoint pt)
	{
		float closestLatitude = pt.latitude;
		float closestLongitude = pt.longitude;
		// The result is squared and never square-rooted; points 0.001 degrees apart in latitude
		// only give dLat = 111.12 and a result of about 12348.
		float dLong = (closestLongitude - longitude) * 111120
				* Utils.sin((latitude + closestLatitude) / 2);
		float dLat = (closestLatitude - latitude) * 111120;
		return dLong * dLong + dLat * dLat;
	}

	public final float distanceTo(GeoPoint pt)
	{
		return distanceTo(pt.latitude, pt.longitude);
	}

	public final float distanceTo(float closestLatitude, float closestLongitude)
	{
		float dLong = (closestLongitude - longitude) * 111120
				* Utils.sin((latitude + closestLatitude) / 2);
		float dLat = (closestLatitude - latitude) * 111120;
		// dist holds fastMath.floorFloat of the squared flat distance, and that value is what the
		// 500000 test compares.
		float dist = AppServices.fastMath.floorFloat(dLong * dLong + dLat * dLat);
		if (dist > 500000f)
		{
			double lat1 = Math.toRadians(this.latitude);
			double lon1 = Math.toRadians(this.longitude);
			double lat2 = Math.toRadians(closestLatitude);
			double lon2 = Math.toRadians(closestLongitude);
			double q = Math.sin(lat1) * Math.sin(lat2);
			q += Math.cos(lat1) * Math.cos(lat2) * Math.cos(lon2 - lon1);
			// Above the threshold, q is the spherical law of cosines term sin(lat1)sin(lat2) +
			// cos(lat1)cos(lat2)cos(dLon), which is passed through fastMath.floorValue and
			// multiplied by 6378100.
			dist = (float) (AppServices.fastMath.floorValue(q) * 6378100);
		}
		return dist;
	}

	/**
	 * Static counterpart of distanceTo with the same threshold and formulas, taking both points as
	 * raw coordinates; midpointOf sums segment lengths with it.
	 */
	public final static float distanceBetween(float latitude1, float longitude1, float latitude2, float longitude2)
	{
		float dLong = (longitude1 - longitude2) * 111120
				* Utils.sin((latitude1 + latitude2) / 2);
		float dLat = (latitude1 - latitude2) * 111120;
		float dist = AppServices.fastMath.floorFloat(dLong * dLong + dLat * dLat);
		if (dist > 500000f)
		{
			double lat1 = Math.toRadians(latitude1);
			double lon1 = Math.toRadians(longitude1);
			double lat2 = Math.toRadians(latitude2);
			double lon2 = Math.toRadians(longitude2);
			double q = Math.sin(lat1) * Math.sin(lat2);
			q += Math.cos(lat1) * Math.cos(lat2) * Math.cos(lon2 - lon1);
			dist = (float) (AppServices.fastMath.floorValue(q) * 6378100);
		}
		return dist;
	}

	public boolean isValid()
	{
		// Checks latitude alone against the inclusive range -180 to 180; a NaN latitude fails both
		// comparisons.
		return this.latitude >= -180 && this.latitude <= 180;
	}

	public final float distanceSquaredTo(float latitude, float longitude)
	{
		// Same flat squared distance as distanceSquaredTo(GeoPoint), for raw coordinates.
		float dLong = (longitude - this.longitude) * 111120
				* Utils.sin((this.latitude + latitude) / 2);
		float dLat = (latitude - this.latitude) * 111120;
		return dLong * dLong + dLat * dLat;
	}

	public final int bearingTo(GeoPoint pt)
	{
		float dLong = (pt.longitude - longitude) * Utils.sin((latitude + pt.latitude) / 2);
		float dLat = pt.latitude - latitude;
		// Returns the sentinel -1000 when both deltas are zero; otherwise the value comes from
		// fastMath.compareFloats on the latitude delta and the scaled longitude delta.
		return (dLat == 0 && dLong == 0 ? -1000 : AppServices.fastMath.compareFloats(dLat, dLong));
	}

	public final int normalizedBearingTo(GeoPoint pt)
	{
		int b = bearingTo(pt);
		// Adds 360 once to any negative value, so -90 becomes 270 and the -1000 sentinel becomes
		// -640.
		if (b < 0)
			b += 360;
		return b;
	}

	@Override
	public boolean equals(Object o)
	{
		boolean match = false;
		if (o instanceof GeoPoint)
		{
			GeoPoint g = (GeoPoint) o;
			// Exact float comparison, so a NaN coordinate never matches; hashCode uses the same
			// two fields, so equal points hash alike.
			match = g.latitude == latitude && g.longitude == longitude;
		}
		return match;
	}

	@Override
	public int hashCode()
	{
		// Sums before scaling, so (1, 2) and (2, 1) both hash to 300000.
		return (int) (100000 * (latitude + longitude));
	}

	/**
	 * Works in a local flat frame where longitudes are scaled by Utils.sin of this point's
	 * latitude. u is the dot product of (point - start) and (end - start) divided by the squared
	 * segment length, so start maps to 0 and end to 1. Example with equal longitudes: start
	 * latitude 0, end 2 and point 1 give u = 2/4 = 0.5.
	 */
	private final float segmentParameter(GeoPoint start, GeoPoint end)
	{
		float r = Utils.sin(latitude);
		float startY = start.latitude;
		float startX = r * start.longitude;
		float endY = end.latitude;
		float endX = r * end.longitude;
		float particleY = latitude;
		float particleX = r * longitude;
		float dX = endX - startX;
		float dY = endY - startY;
		float u = (particleX - startX) * dX + (particleY - startY) * dY;
		float len = dX * dX + dY * dY;
		// A zero-length segment gives u = 0, which callers treat as the start point.
		if (len != 0)
		{
			u /= len;
		} else
		{
			u = 0;
		}
		return u;
	}

	public final float distanceToSegment(GeoPoint start, GeoPoint end)
	{
		float u = segmentParameter(start, end);
		float dist;
		// u is clamped to the nearer endpoint; inside the segment the nearest point is
		// interpolated linearly in plain degrees, and distanceTo measures it, so the result is a
		// distance, not a squared one.
		if (u <= 0) // out of segment at start
		{
			dist = distanceTo(start);
		} else if (u >= 1) // out of segment at end
		{
			dist = distanceTo(end);
		} else
		// inside segment
		{
			float closestLatitude = start.latitude + (end.latitude - start.latitude) * u;
			float closestLongitude = start.longitude + (end.longitude - start.longitude) * u;
			dist = distanceTo(closestLatitude, closestLongitude);
		}
		return dist;
	}

	public final float distanceToSegment(float startY, float startX, float endY, float endX)
	{
		// Repeats segmentParameter's projection with Y as latitude and X as longitude, but returns
		// squared flat distances from distanceSquaredTo, so its results cannot be compared with
		// distanceToSegment(GeoPoint, GeoPoint).
		float r = Utils.sin(latitude);
		float startX2 = r * startX;
		float endX2 = r * endX;
		float particleY = latitude;
		float particleX = r * longitude;
		float dX = endX2 - startX2;
		float dY = endY - startY;
		float u = (particleX - startX2) * dX + (particleY - startY) * dY;
		float len = dX * dX + dY * dY;
		if (len != 0)
		{
			u /= len;
		} else
		{
			u = 0;
		}
		if (u <= 0) // out of segment at start
		{
			return distanceSquaredTo(startY, startX);
		} else if (u >= 1) // out of segment at end
		{
			return distanceSquaredTo(endY, endX);
		} else
		// inside segment
		{
			float closestLatitude = startY + (endY - startY) * u;
			float closestLongitude = startX + (endX - startX) * u;
			return distanceSquaredTo(closestLatitude, closestLongitude);
		}
	}

	public final GeoPoint closestPointOnSegment(GeoPoint start, GeoPoint end)
	{
		float u = segmentParameter(start, end);
		GeoPoint closestPoint;
		if (u <= 0) // out of segment at start
		{
			// Returns the start or end object itself, not a copy, so changing the result changes
			// that endpoint.
			closestPoint = start;
		} else if (u >= 1) // out of segment at end
		{
			closestPoint = end;
		} else
		// inside segment
		{
			float closestLatitude = start.latitude + (end.latitude - start.latitude) * u;
			float closestLongitude = start.longitude + (end.longitude - start.longitude) * u;
			closestPoint = new GeoPoint(closestLatitude, closestLongitude);
		}
		return closestPoint;
	}
	
	public final int getLatitudeMicro()
	{
		// The cast truncates toward zero, so -0.000019 becomes -1, not -2.
		return (int) (latitude * 100000);
	}

	public final void setLatitudeMicro(int lat)
	{
		latitude = lat / 100000f;
	}

	public final int getLongitudeMicro()
	{
		return (int) (longitude * 100000);
	}

	public final void setLongitudeMicro(int lon)
	{
		longitude = lon / 100000f;
	}

	@Override
	public String toString()
	{
		return "(" + latitude + ", " + longitude + ")";
	}

	public static int toMicro(float degrees)
	{
		// Same truncating scale as getLatitudeMicro, for a bare value.
		return (int) (degrees * 100000);
	}

	/**
	 * Produces comma-separated integers: the point count, the first latitude and longitude in
	 * hundred-thousandths, then for each following point its change from the previous one.
	 * Example: (1.0, 2.0) then (1.5, 2.25) gives 2,100000,200000,50000,25000. An empty array
	 * throws at points[0].
	 */
	public static String encodeDeltas(GeoPoint points[])
	{
		StringBuffer sb = new StringBuffer();
		int len = points.length;
		int i = 0;
		GeoPoint at = points[i];
		int oldLat = at.getLatitudeMicro();
		int oldLon = at.getLongitudeMicro();
		sb.append(len); // length of line
		sb.append(',');
		sb.append(oldLat); // initial latitude
		sb.append(',');
		sb.append(oldLon); // initial longitude
		for (i = 1; i < len; i++)
		{
			sb.append(',');
			at = points[i];
			int newLat = at.getLatitudeMicro();
			int dX = newLat - oldLat; // delta points are multiplied by 100 000
			sb.append(dX);
			sb.append(',');
			int newLon = at.getLongitudeMicro();
			int dY = newLon - oldLon; // multiplied by 100 000
			sb.append(dY);
			oldLat = newLat;
			oldLon = newLon;
		}
		return sb.toString();
	}

	/**
	 * Find a point on the track by walking half the distance along the
	 * track
	 */
	public static GeoPoint midpointOf(float[] data)
	{
		// Stays null when data holds fewer than two latitude, longitude pairs, because neither
		// loop runs.
		GeoPoint midPoint = null;
		int len = data.length;
		float totalLength = 0;
		// Steps one pair at a time and stops before len - 3, so each pass reads a pair and the
		// next one, and an odd trailing value is ignored.
		for (int i = 0; i < len - 3; i += 2)
		{
			// Add segment length
			totalLength += distanceBetween(
					data[i], data[i + 1],
					data[i + 2], data[i + 3]);
		}
		float remainingLength = totalLength / 2;
		for (int i = 0; i < len - 3; i += 2)
		{
			float segmentLength = distanceBetween(
					data[i], data[i + 1],
					data[i + 2], data[i + 3]);
			// The first segment whose length reaches the remaining half holds the midpoint.
			if (segmentLength >= remainingLength) // midpoint lies in this segment
			{
				float dY = data[i + 2] - data[i];
				float dX = data[i + 3] - data[i + 1];
				// Dividing the deltas by part moves remainingLength/segmentLength of the way
				// along; 30 remaining in a 120 segment gives part 4, a quarter of the way in.
				float part = segmentLength / remainingLength;
				midPoint = new GeoPoint(data[i] + dY / part, data[i + 1 ] + dX / part);
				break;
			}
			remainingLength -= segmentLength;
		}
		return midPoint;
	}
}
