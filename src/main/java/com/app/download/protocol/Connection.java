package com.app.download.protocol;

import java.io.IOException;

/**
 * Open connection: status, URL resolution, writes and close.
 */
public interface Connection {
	int getStatus();

	String resolveUrl(String uri);

	void close();

	int write(byte[] buffer) throws IOException;
}
