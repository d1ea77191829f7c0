/*
 * Per-tag front end for one static LogSink shared by every Logger, built from a PrintStream on
 * Streams.NULL_OUTPUT and System.err; error is errorWithCause with a null cause.
 */
package com.app.logging;

import com.app.encoding.Streams;
import unnamed.LogSink;
import unnamed.StreamLogSink;

import java.io.PrintStream;

public final class Logger {
	private final String tag;
	
	private static LogSink sink = new StreamLogSink(
			new PrintStream(Streams.NULL_OUTPUT),
			System.err);

	public static Logger forTag(final String tag) {
		return new Logger(tag);
	}

	private Logger(final String tag) {
		this.tag = tag;
	}

	public void warn(final String message) {
		sink.warn(tag, message);
	}

	public void error(final String message) {
		errorWithCause(message, null);
	}

	public void errorWithCause(final String message, final Throwable exception) {
		sink.error(tag, message, exception);
	}
}
