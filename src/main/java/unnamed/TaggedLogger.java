/*
 * Named logger front end: each instance carries a tag and forwards messages to one static LogSink
 * shared by all instances.
 */
package unnamed;

import com.app.encoding.Streams;
import java.io.PrintStream;

public final class TaggedLogger
{
    /**
     * Debug and warning lines go to a PrintStream over Streams.NULL_OUTPUT, and errors go to
     * System.err.
     */
    private static LogSink sink = new StreamLogSink(new PrintStream(Streams.NULL_OUTPUT), System.err);
    private final String tag;

    private TaggedLogger(String tag)
    {
        this.tag = tag;
    }

    public static TaggedLogger create(String name)
    {
        return new TaggedLogger(name);
    }

    public final void error(String message, Throwable origin)
    {
        sink.error(this.tag, message, origin);
    }

    public final void debug(String message)
    {
        sink.debug(this.tag, message);
    }

    public final void warn(String message)
    {
        sink.warn(this.tag, message);
    }
}
