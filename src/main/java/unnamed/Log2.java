package unnamed;

import com.app.encoding.Streams;
import java.io.PrintStream;

public final class Log2
{
    /**
     * By default debug and warning output is discarded and only errors reach System.err.
     */
    private static LogSink sink = new StreamLogSink(new PrintStream(Streams.NULL_OUTPUT), System.err);
    private final String tag;

    private Log2(String tag)
    {
        this.tag = tag;
    }

    public static Log2 create(String name)
    {
        return new Log2(name);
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
