/*
 * Destination for tagged warnings and errors; Logger forwards every message to one.
 */
package com.app.logging;

public interface LogSink {
	void warn(final String tag, final String message);

	void error(final String tag, final String message, final Throwable exception);
}
