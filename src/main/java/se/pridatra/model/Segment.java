/*
 * Carries one leg of a route: code, mode, label, note, speed, description, and a start and end
 * time and point. The stream constructor reads a fixed layout with points as scaled integers and
 * times as whole seconds. read and write use a layout with a presence flag before each optional
 * string or point, float points, and times in milliseconds. Times become CacheItem objects through
 * AppServices.frames.frameAt.
 */
package se.pridatra.model;

import java.io.IOException;

import se.pridatra.core.model.io.Streamable;
import se.pridatra.palette.api.AppServices;
import se.pridatra.palette.api.CacheItem;
import se.pridatra.core.request.CountingDataInputStream;
import se.pridatra.core.request.ProtocolWriter;

public final class Segment implements Streamable
{
	public String code;
	public byte mode;
	public String label;
	public String note;
	public float speed;
	public String description;
	public CacheItem startTime;
	public GeoPoint startPoint;
	public String remark;
	public CacheItem endTime;
	public GeoPoint endPoint;

	public Segment()
	{
	}

	public Segment(CountingDataInputStream requestData)
	{
		code = requestData.readString();
		mode = requestData.readByte();
		label = requestData.readString();
		note = requestData.readString();
		// Speed arrives as an int here but as a float in read.
		speed = requestData.readInt();
		description = requestData.readString();
		long timeSeconds = requestData.readInt();
		// timeSeconds is a long, so multiplying by 1000L cannot overflow int; 2000000000 seconds
		// becomes 2000000000000 milliseconds.
		startTime = AppServices.frames.frameAt(timeSeconds * 1000L);
		int lat = requestData.readInt();
		int lon = requestData.readInt();
		// The int GeoPoint constructor treats these as hundred-thousandths of a degree.
		startPoint = new GeoPoint(lat, lon);
		remark = requestData.readString();
		timeSeconds = requestData.readInt();
		endTime = AppServices.frames.frameAt(timeSeconds * 1000L);
		lat = requestData.readInt();
		lon = requestData.readInt();
		endPoint = new GeoPoint(lat, lon);
	}

	@Override
	public final Streamable read(CountingDataInputStream requestData) throws IOException
	{
		// Skips the leading byte that write sets to 0.
		requestData.readByte();
		// Absent strings and points keep their current values, which are null on a new instance.
		if (requestData.readBoolean())
		{
			note = requestData.readString();
		}
		speed = requestData.readFloat();
		if (requestData.readBoolean())
		{
			description = requestData.readString();
		}
		if (requestData.readBoolean())
		{
			startPoint = (GeoPoint) new GeoPoint().read(requestData);
		}
		// Time is read as milliseconds and has no presence flag, unlike the points.
		startTime = AppServices.frames.frameAt(requestData.readLong());
		if (requestData.readBoolean())
		{
			label = requestData.readString();
		}
		if (requestData.readBoolean())
		{
			code = requestData.readString();
		}
		if (requestData.readBoolean())
		{
			remark = requestData.readString();
		}
		if (requestData.readBoolean())
		{
			endPoint = (GeoPoint) new GeoPoint().read(requestData);
		}
		endTime = AppServices.frames.frameAt(requestData.readLong());
		// Mode comes last in this layout but second in the stream constructor's layout.
		mode = requestData.readByte();
		return this;
	}

	@Override
	public final void write(ProtocolWriter writer) throws IOException
	{
		writer.writeByte(0);
		// Null and empty strings both write a false flag.
		if (this.note != null && this.note.length() > 0)
		{
			writer.writeBoolean(true);
			writer.writeString(note);
		} else
		{
			writer.writeBoolean(false);
		}
		writer.writeFloat(speed);
		if (this.description != null && this.description.length() > 0)
		{
			writer.writeBoolean(true);
			writer.writeString(description);
		} else
		{
			writer.writeBoolean(false);
		}
		// The flag records presence only; GeoPoint.write then adds two floats.
		boolean hasStartPoint = startPoint != null;
		writer.writeBoolean(hasStartPoint);
		if (hasStartPoint)
			startPoint.write(writer);
		// startTime and endTime must be set, since their milliseconds are written unconditionally.
		writer.writeLong(startTime.getMillis());
		if (this.label != null && this.label.length() > 0)
		{
			writer.writeBoolean(true);
			writer.writeString(label);
		} else
		{
			writer.writeBoolean(false);
		}
		if (this.code != null && this.code.length() > 0)
		{
			writer.writeBoolean(true);
			writer.writeString(code);
		} else
		{
			writer.writeBoolean(false);
		}
		if (this.remark != null && this.remark.length() > 0)
		{
			writer.writeBoolean(true);
			writer.writeString(remark);
		} else
		{
			writer.writeBoolean(false);
		}
		boolean hasEndPoint = endPoint != null;
		writer.writeBoolean(hasEndPoint);
		if (hasEndPoint)
			endPoint.write(writer);
		writer.writeLong(endTime.getMillis());
		writer.writeByte(mode);
	}
}
