/*
 * Prints warnings to out and errors to err, each prefixed by tag and level; an error's exception
 * message is appended, as in "net [ERROR]: load failed, timeout".
 */
package com.app.logging;

import java.io.PrintStream;

public final class ConsoleLogSink implements LogSink {
	private final PrintStream out;
	private final PrintStream err;

	public ConsoleLogSink(final PrintStream out, final PrintStream err) {
		this.out = out;
		this.err = err;
	}

	@Override
	public void error(final String tag, final String message, final Throwable exception) {
		final String m = message + (exception != null ? ", " + exception.getMessage() : "");

		err.println(tag + " [ERROR]: " + m);
		if (exception != null) {
			exception.printStackTrace();
		}
	}

	@Override
	public void warn(final String tag, final String message) {
		out.println(tag + " [WARNING]: " + message);
	}
}
