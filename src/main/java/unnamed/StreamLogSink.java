/*
 * LogSink that prints one line per message: debug and warning lines go to out, and errors go to
 * err with the cause's message appended.
 */
package unnamed;

import java.io.PrintStream;

public final class StreamLogSink implements LogSink
{
    private PrintStream out;
    private PrintStream err;

    public StreamLogSink() {}

    public StreamLogSink(PrintStream out, PrintStream err) {
        this.out = out;
        this.err = err;
    }

    @Override
    public final void debug(String tag, String message) {
        this.out.println(tag + " [DEBUG]: " + message);
    }

    @Override
    public final void error(String tag, String message, Throwable e) {
        // "failed" with a cause whose message is "x" prints "failed, x".
        String m = message + (e != null ? (", " + e.getMessage()) : "");

        this.err.println(tag + " [ERROR]: " + m);

        if (e != null) {
            // printStackTrace writes to System.err, not necessarily to err.
            e.printStackTrace();
        }
    }

    @Override
    public final void warn(String tag, String message) {
        this.out.println(tag + " [WARNING]: " + message);
    }
}
