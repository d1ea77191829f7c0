package com.app.download.protocol;

import java.io.IOException;

/**
 * Open connection: status, header fields, reads and close.
 */
public interface Connection {
	int getStatus();

	String getHeaderField(String name);

	void close();

	int read(byte[] buffer) throws IOException;
}
