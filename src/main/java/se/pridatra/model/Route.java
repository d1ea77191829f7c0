/*
 * Holds an ordered array of Segment objects and streams it as a placeholder byte, a count and then
 * each segment in its own layout. getFirstActive, getLastActive and describeLength skip segments
 * whose mode is 1, while joinNames and getBounds use every segment. Most accessors index the array
 * directly, so they need a non-null array from the constructor or read, and getFirst and getLast
 * need a non-empty one.
 */
package se.pridatra.model;

import java.io.IOException;
import java.util.Vector;

import se.pridatra.core.model.io.Streamable;
import se.pridatra.palette.api.AppServices;
import se.pridatra.palette.api.CacheItem;
import se.pridatra.core.request.CountingDataInputStream;
import se.pridatra.core.request.ProtocolWriter;
import se.pridatra.util.Utils;

/**
 * Container for segments
 */
public class Route implements Streamable
{
	private Segment segments[] = null;

	public Route()
	{
	}

	public Route(Segment segments[])
	{
		this.segments = segments;
	}

	public final Segment[] getSegments()
	{
		return segments;
	}

	@Override
	public final Streamable read(CountingDataInputStream requestData) throws IOException
	{
		// The leading byte is written as 0 by write and ignored here.
		requestData.readByte(); // discard
		int numseg = requestData.readInt();
		// A count of zero or less leaves segments unchanged, which is null on a new instance;
		// write then sends a count of 0.
		if (numseg > 0)
		{
			Vector list = new Vector();
			for (int i = 0; i < numseg; ++i)
			{
				Segment segment = new Segment();
				segment.read(requestData);
				list.addElement(segment);
			}
			segments = new Segment[list.size()];
			list.copyInto(segments);
		}
		return this;
	}

	@Override
	public final void write(ProtocolWriter writer) throws IOException
	{
		writer.writeByte(0);
		writer.writeInt(segments == null ? 0 : segments.length);
		if (segments != null)
		{
			for (int i = 0, c = segments.length; i < c; ++i)
			{
				segments[i].write(writer);
			}
		}
	}

	public final Segment getFirst()
	{
		return segments[0];
	}

	public final Segment getLast()
	{
		return segments[segments.length - 1];
	}

	public final Segment getFirstActive()
	{
		Segment result = null;
		for (int i = 0; i < segments.length; ++i)
		{
			if (segments[i].mode != 1)
			{
				result = segments[i];
				break;
			}
		}
		return result;
	}

	public final Segment getLastActive()
	{
		Segment result = null;
		for (int i = segments.length - 1; i >= 0; --i)
		{
			if (segments[i].mode != 1)
			{
				result = segments[i];
				break;
			}
		}
		return result;
	}

	public final String describeLength()
	{
		int realSegments = 0;
		for (int i = 0; i < segments.length; ++i)
		{
			if (segments[i].mode != 1)
				++realSegments;
		}
		// One less than the number of segments whose mode is not 1: three such segments give 2
		// with string 991, and exactly two give 1 with string 990.
		--realSegments;
		return realSegments + " " + AppServices.strings
				.lookupString(realSegments == 1 ? 990 : 991);
	}

	@Override
	public String toString()
	{
		// Needs at least one segment whose mode is not 1, since both lookups return null
		// otherwise.
		Segment first = getFirstActive();
		Segment last = getLastActive();
		CacheItem start = first.startTime;
		CacheItem end = last.endTime;
		// Seconds from the first active start to the last active end, truncated to int for
		// formatDuration.
		int delta = (int) (end.getUnixSeconds() - start.getUnixSeconds());
		return Utils.formatTime(start) + " - " + Utils.formatTime(end) + " (" + Utils.formatDuration(delta, false, 1) + ") ";
	}

	public static boolean isEnabled()
	{
		return true;
	}

	public final String joinNames()
	{
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < segments.length; ++i)
		{
			Segment seg = segments[i];
			if (result.length() > 0)
				result.append(", ");
			// Mode 1 segments are included, and a null label appends the text null.
			result.append(seg.label);
		}
		return result.toString();
	}

	public final BoundingBox getBounds()
	{
		// The inverted empty box lets the first extend set its bounds; each segment needs both
		// points set.
		BoundingBox box = new BoundingBox();
		for (int i = 0; i < segments.length; ++i)
		{
			Segment seg = segments[i];
			box.extend(seg.startPoint);
			box.extend(seg.endPoint);
		}
		return box;
	}
}
