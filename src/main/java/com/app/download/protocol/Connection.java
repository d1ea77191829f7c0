package com.app.download.protocol;

import java.io.IOException;

/**
 * Open connection: status, header fields, writes and close.
 */
public interface Connection {
	int getStatus();

	String getHeaderField(String name);

	void close();

	int write(byte[] buffer) throws IOException;
}
