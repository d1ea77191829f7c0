/*
 * Describes one report. Its id and type are fixed at construction; a message, time stamp,
 * position, sent flag, priority and two selection indexes are set afterwards. isComplete uses the
 * type to decide which fields must be filled. write uses the type to pick which index is sent and
 * how. The static label arrays are filled from AppServices.strings when the class loads and again
 * by initNames.
 */
package se.pridatra.model;

import java.io.IOException;

import se.pridatra.gps.UserSettings;
import se.pridatra.palette.api.AppServices;
import se.pridatra.palette.api.CacheItem;
import se.pridatra.core.request.ProtocolWriter;

public final class Report
{
	private final int id;
	private final int type;
	private String message = null;
	private CacheItem timeStamp = null;
	private GeoPoint position = null;
	private boolean sent = false;
	private int priority = -1;
	private int messageIndex = -1;
	private int stopIndex = -1;
	/**
	 * Labels that messageIndex selects in write for type 2.
	 */
	public static String[] messageNames = {
			AppServices.strings.lookupString(1124),
			AppServices.strings.lookupString(1125),
			AppServices.strings.lookupString(1126),
			AppServices.strings.lookupString(1127),
			AppServices.strings.lookupString(1128),
			AppServices.strings.lookupString(1129),
			AppServices.strings.lookupString(1130),
			AppServices.strings.lookupString(1131)
	};
	/**
	 * Labels that messageIndex selects in write for type 1.
	 */
	public static String[] categoryNames = {
			AppServices.strings.lookupString(1121),
			AppServices.strings.lookupString(1122),
			AppServices.strings.lookupString(1123),
	};
	/**
	 * Holds 27 labels, the multiples of five from "0" to "130", filled once by the static block
	 * below.
	 */
	public static String[] distanceLabels = new String[27];

	static
	{
		for (int i = 0; i < distanceLabels.length; ++i)
		{
			distanceLabels[i] = Integer.toString(i * 5);
		}
	};

	public static void initNames()
	{
		// Replaces entries in place, so code holding these array references sees the new strings.
		messageNames[0] = AppServices.strings.lookupString(1124);
		messageNames[1] = AppServices.strings.lookupString(1125);
		messageNames[2] = AppServices.strings.lookupString(1126);
		messageNames[3] = AppServices.strings.lookupString(1127);
		messageNames[4] = AppServices.strings.lookupString(1128);
		messageNames[5] = AppServices.strings.lookupString(1129);
		messageNames[6] = AppServices.strings.lookupString(1130);
		messageNames[7] = AppServices.strings.lookupString(1131);

		categoryNames[0] = AppServices.strings.lookupString(1121);
		categoryNames[1] = AppServices.strings.lookupString(1122);
		categoryNames[2] = AppServices.strings.lookupString(1123);
	}

	public Report(int id, int type)
	{
		this.id = id;
		this.type = type;
	}

	public final int getId()
	{
		return id;
	}

	public final int getType()
	{
		return type;
	}

	public final String getMessage()
	{
		return message;
	}

	public final void setMessage(String message)
	{
		this.message = message;
	}

	public final CacheItem getTimeStamp()
	{
		return timeStamp;
	}

	public final void setTimeStamp(CacheItem timeStamp)
	{
		this.timeStamp = timeStamp;
	}

	public final GeoPoint getPosition()
	{
		return position;
	}

	public final void setPosition(GeoPoint position)
	{
		this.position = position;
	}

	public final boolean isSent()
	{
		return sent;
	}

	public final void setSent(boolean sent)
	{
		this.sent = sent;
	}

	public final int getPriority()
	{
		return priority;
	}

	public final void setPriority(int priority)
	{
		this.priority = priority;
	}

	public final int getStopIndex()
	{
		return stopIndex;
	}

	public final void setStopIndex(int stopIndex)
	{
		this.stopIndex = stopIndex;
	}

	public final int getMessageIndex()
	{
		return messageIndex;
	}

	public final void setMessageIndex(int messageIndex)
	{
		this.messageIndex = messageIndex;
	}

	@Override
	public final String toString()
	{
		return "Report{id:" + id + ", type:" + type + ", position:" + position + ", message:" + message + ", timeStamp:" + timeStamp + ", sent?" + sent +
				"}";
	}

	public final boolean isComplete()
	{
		// Types 0, 1 and 2 each need their own index set, and type 2 also needs a message that is
		// not blank, so "  " fails; any other type counts as complete.
		boolean valid = true;
		if (type == 0)
		{
			if (stopIndex == -1)
				valid = false;
		} else if (type == 1)
		{
			if (messageIndex == -1)
				valid = false;
		} else if (type == 2)
		{
			boolean filledMessage = message != null && message.trim().length() > 0;
			if (messageIndex == -1 || !filledMessage)
				valid = false;
		}
		return valid;
	}

	public final void write(ProtocolWriter writer) throws IOException
	{
		writer.writeShort(type);
		// Position must be set before writing, because both coordinates are written
		// unconditionally as hundred-thousandths of a degree.
		writer.writeInt(position.getLatitudeMicro());
		writer.writeInt(position.getLongitudeMicro());
		if (type == 0)
		{
			writer.writeShort(stopIndex);
			// Type 0 adds the stop index and a unit value, 0 for imperial units and 1 otherwise.
			writer.write(UserSettings.getInstance().isImperialUnits()?0:1);
		} else if (type == 1)
		{
			// messageIndex must be 0 to 2 here, and isComplete only rules out -1.
			writer.writeShortString(categoryNames[messageIndex]);
		} else if (type == 2)
		{
			writer.writeShortString(messageNames[messageIndex]);
		} else
		{
			// Any other type is refused before the message is written.
			throw new IllegalArgumentException("Unknown report type " + type);
		}
		writer.writeShortString(message);
	}
}
