/*
 * Holds a map item's name, description, url, text, icon, type byte and optional raw data. The
 * constructor taking a stream and an image list reads a compact layout: the icon is an index into
 * that list and the data is length-prefixed. read and write use a layout with a presence flag
 * before each string and the icon as encoded bytes. readBytes copies a given number of bytes in
 * bounded chunks for both paths.
 */
package se.pridatra.model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import se.pridatra.core.model.io.Streamable;
import se.pridatra.palette.api.AppServices;
import se.pridatra.core.request.CountingDataInputStream;
import se.pridatra.core.request.ProtocolWriter;
import se.pridatra.util.ImageData;

public final class MapItem implements Streamable
{
	private String name = null;
	private String description = null;
	private ImageData icon = null;
	private String url = null;
	private String text = null;
	public byte type = -1;
	private byte data[] = null;

	/** Default constructor for streamable */
	public MapItem()
	{
	}

	public MapItem(CountingDataInputStream in, Vector images) throws IOException
	{
		name = in.readString();
		this.description = in.readString();
		url = in.readString();
		text = in.readShortString();
		byte imageNum = in.readByte();
		if (imageNum != -1)
		{
			// An index of -1 means no icon; any other value selects an entry of images, so items
			// reading the same index share one ImageData object.
			icon = (ImageData) images.elementAt(imageNum);
		}
		type = in.readByte();
		// A length of -1 leaves data null, while 0 yields an empty array.
		int datalen = in.readCompactInt();
		if (datalen != -1) // is data
		{
			data = readBytes(in, datalen);
		}
	}

	/**
	 * Reads in chunks of at most 4096 bytes, shrinking the last chunk to the remainder so
	 * readFully never reads past length; 10000 bytes arrive as 4096, 4096 and 1808.
	 */
	private static byte[] readBytes(CountingDataInputStream in, int length) throws IOException
	{
		byte chunk[] = new byte[Math.min(length, 4096)];
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
		int remaining = length;
		while (remaining > 0)
		{
			if (remaining < chunk.length)
				chunk = new byte[remaining];
			in.readFully(chunk);
			out.write(chunk, 0, chunk.length);
			remaining -= chunk.length;
		}
		return out.toByteArray();
	}

	public final String getText()
	{
		return text;
	}

	public final ImageData getIcon()
	{
		return icon;
	}

	public final byte[] getData()
	{
		return data;
	}

	public final String getDescription()
	{
		return description;
	}

	@Override
	public final String toString()
	{
		return description;
	}

	public final String getUrl()
	{
		return url;
	}

	public final String getName()
	{
		return name;
	}

	@Override
	public final Streamable read(CountingDataInputStream requestData) throws IOException
	{
		// Each string is set only when its flag is true, so on a reused instance an absent field
		// keeps its earlier value.
		if (requestData.readBoolean())
		{
			this.name = requestData.readString();
		}
		if (requestData.readBoolean())
		{
			this.description = requestData.readString();
		}
		// The icon is given by a byte count rather than a flag; zero or less leaves icon
		// unchanged.
		int iconbytes = requestData.readInt();
		if (iconbytes > 0)
		{
			byte raw[] = readBytes(requestData, iconbytes);
			this.icon = AppServices.codec.wrapBytes(raw);
		}
		if (requestData.readBoolean())
		{
			this.url = requestData.readString();
		}
		if (requestData.readBoolean())
		{
			this.text = requestData.readShortString();
		}
		this.type = requestData.readByte();
		return this;
	}

	@Override
	public final void write(ProtocolWriter writer) throws IOException
	{
		// Null and empty strings both write a false flag, so an empty name reads back as null on a
		// new instance.
		if (this.name != null && this.name.length() > 0)
		{
			writer.writeBoolean(true);
			writer.writeString(name);
		} else
		{
			writer.writeBoolean(false);
		}
		if (this.description != null && this.description.length() > 0)
		{
			writer.writeBoolean(true);
			writer.writeString(description);
		} else
		{
			writer.writeBoolean(false);
		}
		if (this.icon != null)
		{
			// The encoded length goes first, matching the count read expects, and a missing icon
			// writes 0.
			byte array[] = AppServices.codec.encodeImage(icon);
			writer.writeInt(array.length);
			writer.write(array, 0, array.length);
		} else
		{
			writer.writeInt(0);
		}
		if (this.url != null && this.url.length() > 0)
		{
			writer.writeBoolean(true);
			writer.writeString(url);
		} else
		{
			writer.writeBoolean(false);
		}
		if (this.text != null && this.text.length() > 0)
		{
			writer.writeBoolean(true);
			writer.writeShortString(text);
		} else
		{
			writer.writeBoolean(false);
		}
		writer.writeByte(type);
	}
}
