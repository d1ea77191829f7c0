/*
 * IOException whose message joins host, status and reason: host "h", 404, "Not Found" gives "h
 * (404) : Not Found".
 */
package com.app.download.protocol;

import java.io.IOException;

public final class ProtocolException extends IOException {
	private final String host;
	private final int code;

	public ProtocolException(final String host, final int code, final String reason) {
		super(host + " (" + code + ") : " + reason);
		this.host = host;
		this.code = code;
	}
}
