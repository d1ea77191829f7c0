/*
 * Reads a name string and then an int code from a stream, and exposes the name.
 */
package se.pridatra.model;

import se.pridatra.core.request.CountingDataInputStream;

public final class NameAndCode
{
	private String name;
	private int code;

	public NameAndCode(CountingDataInputStream requestData)
	{
		name = requestData.readString();
		code = requestData.readInt();
	}

	public final String getName()
	{
		return name;
	}
}
